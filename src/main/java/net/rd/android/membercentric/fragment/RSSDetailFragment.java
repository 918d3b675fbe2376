/*
 * Shows one article from the application manager's shared RSS item list, picked by the index
 * stored in this fragment's arguments. newInstance puts the index in the arguments, onCreate reads
 * it back, and onCreateView inflates the layout, binds the views and calls setUpView to fill in
 * the date, title, body and source button. onResume applies the organization's highlight tint to
 * the source button again. The same index must mean the same article here and in the list that
 * filled the shared items.
 */
package net.rd.android.membercentric.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pkmmte.pkrss.Article;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class RSSDetailFragment extends BaseFragment {

    private ScrollView scrollView;
    private TextView date;
    private TextView title;
    private TextView body;
    private Button link;
    /**
     * Position in the application manager's RSS list; it defaults to 0 when the arguments carry no
     * "idx".
     */
    private int selectedIdx = 0;

    /**
     * The index goes into the arguments bundle so it survives when the framework recreates the
     * fragment; RSSPagerFragment passes each page number here.
     */
    static RSSDetailFragment newInstance(int i) {
        RSSDetailFragment f = new RSSDetailFragment();

        Bundle args = new Bundle();
        args.putInt("idx", i);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no selected organization or no container, a blank placeholder is returned and
        // setUpView is skipped, so the view fields stay null.
        if(getApplicationManager().getSelectedOrg() == null || container == null) {
            return new View(getActivity());
        }

        View v = inflater.inflate(R.layout.rss_detail_content, container, false);

        scrollView = (ScrollView) v.findViewById(R.id.rssDetailScrollView);
        date = (TextView) v.findViewById(R.id.rssDetailDate);
        title = (TextView) v.findViewById(R.id.rssDetailTitle);
        body = (TextView) v.findViewById(R.id.rssDetailBody);
        link = (Button) v.findViewById(R.id.rssDetailLink);

        setUpView();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Organization org = getApplicationManager().getSelectedOrg();
        if(org == null) {
            return;
        }

        // MULTIPLY blends the highlight colour with the button's existing background drawable
        // instead of replacing it.
        link.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        if(org == null || getActivity() == null) {
            return;
        }
        Article item = getApplicationManager().getRSSItem(selectedIdx);

        if(item != null) {
            // The date is read as epoch milliseconds. Zero or less means no date, and the field is
            // hidden. Otherwise it shows as abbreviated month, day, a literal "at", then 12-hour
            // time with AM/PM in the device time zone.
            if(item.getDate() > 0) {
                String dateText = new DateTime(item.getDate(), DateTimeZone.getDefault()).toString("MMM d 'at' h:mm a");
                date.setText(dateText);
            } else {
                date.setVisibility(View.GONE);
            }
            title.setText(item.getTitle());

            // Content wins over description; when both are null or empty, the body is set to empty
            // text.
            String textToSet = "";
            if(item.getContent() != null && item.getContent().length() > 0) {
                textToSet = item.getContent();
            } else if(item.getDescription() != null && item.getDescription().length() > 0) {
                textToSet = item.getDescription();
            }
            // Jsoup.clean with the basic whitelist keeps simple formatting and links but drops
            // other tags and attributes before Tools.convertHtml renders the result.
            // LinkMovementMethod makes the remaining links tappable.
            body.setText(Tools.convertHtml(Jsoup.clean(textToSet, Whitelist.basic())));
            body.setMovementMethod(LinkMovementMethod.getInstance());
            body.setLinkTextColor(org.getHlColor());

            if(item.getSource() != null) {
                // The source is kept as the button's tag and read back when the button is clicked;
                // the listener casts it to Uri to build the ACTION_VIEW intent.
                link.setTag(item.getSource());
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri url = (Uri) link.getTag();
                        Intent i = new Intent(Intent.ACTION_VIEW, url);

                        startActivity(i);
                    }
                });

                link.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.MULTIPLY);
                link.setTextColor(0xFFFFFFFF);
            } else {
                link.setVisibility(View.GONE);
            }

            // Resets the scroll position to the top for the newly bound article.
            scrollView.scrollTo(0, 0);
        } else {
            // A missing item at this index shows an error dialog rather than an empty page.
            if (getActivity() != null) {
                ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoad))
                        .show(getActivity().getSupportFragmentManager(), "ErrorDialog");
            }
        }
    }

}
