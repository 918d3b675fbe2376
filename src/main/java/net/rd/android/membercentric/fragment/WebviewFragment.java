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

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.util.Tools;

/**
 * Shows one page in a WebView: the HTML given as the "Body" argument, else the address given as
 * the "URL" argument (web or file:///android_asset/ pages), else the address in the url field
 * (MainActivity's custom links set the field instead of arguments).
 */
public class WebviewFragment extends BaseFragment {

    public String url = null;

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_fragment, container, false);

        webView = (WebView) view.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // As on the other WebView screens, http(s), tel and mailto links open in another
                // app through Tools.ssoLinkForOrg; other schemes load here.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("tel") || url.startsWith("mailto"))) {
                    Uri ssoLink = Tools.ssoLinkForOrg(url, getApplicationManager().getSelectedOrg(), view.getContext());
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, ssoLink));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(view.getContext(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        setUpView();

        return view;
    }

    @Override
    public void setUpView() {
        if (webView == null) {
            return;
        }

        String body = null;
        String argumentUrl = null;
        if (getArguments() != null) {
            body = getArguments().getString("Body");
            argumentUrl = getArguments().getString("URL");
        }

        if (!TextUtils.isEmpty(body)) {
            // With this base URL, relative references in the HTML resolve to the app's assets.
            webView.loadDataWithBaseURL("file:///android_asset/", body, "text/html", "utf-8", null);
        } else if (!TextUtils.isEmpty(argumentUrl)) {
            webView.loadUrl(argumentUrl);
        } else if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Goes back one page in the WebView when it can; otherwise closes the host activity, because
     * WebviewActivity hands the back key to this method without handling it itself.
     */
    public void backButtonPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
