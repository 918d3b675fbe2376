/*
 * Builds the About page for the selected organization by filling placeholders in a bundled HTML
 * template and showing the result in a WebView. onCreateView inflates the layout and installs a
 * WebViewClient that hands web, phone and mail links to outside apps. onResume calls setUpView,
 * which reads the template and an intro snippet from raw resources. It substitutes the
 * organization name, support link, intro, app name, feedback address and year. It then hides list
 * items for disabled or absent features and inserts custom navigation entries. Both methods first
 * check for a selected organization.
 */
package net.rd.android.membercentric.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Calendar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.CustomNavigationItem;
import net.rd.android.membercentric.model.Organization;

//-------------------------------------------------------------------------------------------------
public class AboutFragment extends BaseFragment {

    private WebView wv;
    private final String FEEDBACK_EMAIL_EXPRESS = "express-feedback@app.example";
    /**
     * In branded builds this suffix is appended to the lowercased tenant code to form the feedback
     * address.
     */
    private final String FEEDBACK_EMAIL_BRANDED = "-feedback@app.example";

    //---------------------------------------------------------------------------------------------
    public AboutFragment() {
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(false);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no selected organization or no container, an empty placeholder view is returned and
        // the WebView is never created.
        if (getApplicationManager().getSelectedOrg() == null)
            return new View(getActivity());

        if (container == null)
            return new View(getActivity());

        View root = inflater.inflate(R.layout.about_activity, container, false);

        wv = (WebView)root.findViewById(R.id.aboutContent);

        wv.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null || !(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("tel") || url.startsWith("mailto")))
                    return false;

                // Returning true after the attempt means the WebView never loads these links
                // itself, even when no app can open them and the toast is shown instead.
                try {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(view.getContext(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpView();
    }

    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        if(org == null || getActivity() == null)
            return;

        String html = "";
        try {
            InputStream inputStream = getResources().openRawResource(R.raw.about_this_app);

            // The buffer is sized by available() and decoded with the platform default charset; on
            // any exception html stays empty and the page renders without a template.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            html = new String(buffer);
        }
        catch (Exception ignored) {}

        String htmlIntro = "";
        try {
            InputStream inputStream = getResources().openRawResource(R.raw.about_this_app_intro);

            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            htmlIntro = new String(buffer);
        }
        catch (Exception ignored) {}

        // Populate the HTML contents
        if (org.getSupportUrl() != null && org.getSupportUrl().length() > 0) {
            html = html.replace("{SupportVisibility}", "block");
            html = html.replace("{SupportUrlHref}", TextUtils.htmlEncode(org.getSupportUrl()));
            html = html.replace("{SupportUrlText}", TextUtils.htmlEncode(org.getSupportUrl().replace("mailto:", "")));
        }
        else
            html = html.replace("{SupportVisibility}", "none");

        // The intro is filled here as well as the template because the intro is substituted into
        // {Intro} below, so its own placeholder must be replaced first.
        if (getApplicationManager().isBrandedVersion() && org.getShortName().length() > 0) {
            html = html.replace("{OrganizationName}", TextUtils.htmlEncode(org.getShortName()));
            htmlIntro = htmlIntro.replace("{OrganizationName}", TextUtils.htmlEncode(org.getShortName()));
        }
        else {
            html = html.replace("{OrganizationName}", "your organization");
            htmlIntro = htmlIntro.replace("{OrganizationName}", "your organization");
        }

        // The organization's own about text takes priority over the bundled intro and is inserted
        // as HTML without encoding.
        if (org.getAboutText() != null && org.getAboutText().length() > 0)
            html = html.replace("{Intro}", org.getAboutText());
        else {
            if (htmlIntro != null && htmlIntro.length() > 0)
                html = html.replace("{Intro}", htmlIntro);
            else
                html = html.replace("{Intro}", "");
        }

        if (getApplicationManager().isBrandedVersion())
            html = html.replace("{AppName}", getString(R.string.app_name));
        else
            html = html.replace("{AppName}", "MemberCentric");

        // For example, tenant code "ABC" becomes "abc" followed by the branded suffix; a null or
        // empty tenant code leaves only the suffix.
        if (getApplicationManager().isBrandedVersion())
            html = html.replace("{FeedbackEmail}", TextUtils.htmlEncode((org.getTenantCode() == null || org.getTenantCode().isEmpty() ? "" : org.getTenantCode().toLowerCase()) + FEEDBACK_EMAIL_BRANDED));
        else
            html = html.replace("{FeedbackEmail}", FEEDBACK_EMAIL_EXPRESS);

        String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        html = html.replace("{Year}", currentYear);

        // Matching uses the lowercased item name against an exact start tag; for example, a
        // disabled item "News" hides the element written exactly as <li id="news">.
        for (String item : org.getDisabledMenuItems())
            // Removes link from About HTML page by replacing li start tag and any attributes/spaces/classes with a different li start tag
            html = html.replace("<li id=\"" + item.toLowerCase() + "\">", "<li style=\"display: none;\">");

        if (org.getEsAppName().length() == 0)
            html = html.replace("<li id=\"eventsential\">", "<li style=\"display: none;\">");

        if (org.getFeeds().isEmpty())
            html = html.replace("<li id=\"news\">", "<li style=\"display: none;\">");


        // Custom Navigation
        String customNav = "";
        // Entries lacking either a label or a description are skipped; both parts are HTML-encoded
        // before insertion.
        for (CustomNavigationItem item : org.getCustomNavigationItems())
            if (item.getLabel().length() > 0 && item.getDescription().length() > 0)
                customNav += "<li><strong>" + TextUtils.htmlEncode(item.getLabel()) + ":</strong> " + TextUtils.htmlEncode(item.getDescription()) + "</li>";

        // The insertion point is an HTML comment, so if there are no entries the marker renders
        // nothing.
        html = html.replace("<!--{CustomNav}-->", customNav);

        wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Using the asset folder as the base URL lets relative references in the template resolve
        // to files bundled with the app.
        wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    }
}
//-------------------------------------------------------------------------------------------------
