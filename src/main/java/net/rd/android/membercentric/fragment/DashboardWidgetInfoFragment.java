/*
 * Shows an information screen for the dashboard widget, tinted with the selected organization's
 * colours. One button opens bundled installation instructions in a web view, and the other opens
 * the widget settings screen. onCreateView captures the organization and the views and wires the
 * buttons. onActivityCreated then applies the colours and relies on both having been set.
 */
package net.rd.android.membercentric.fragment;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.DashboardWidgetSettingsActivity;
import net.rd.android.membercentric.activity.WebviewActivity;
import net.rd.android.membercentric.model.Organization;

public class DashboardWidgetInfoFragment extends BaseFragment {
    private View backgroundColor;
    private TextView title;
    private TextView body;
    private AppCompatButton getStarted;
    private AppCompatButton settings;
    private ImageView image;
    private Organization org = null;

    private static final String TAG = "DashboardWidgetInfoFrag";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        org = getApplicationManager().getSelectedOrg();
        // Without a selected organization or a container, a blank view is returned and no buttons
        // are wired.
        if (org == null || container == null) {
            return new View(getActivity());
        } else {
            View view = inflater.inflate(R.layout.widget_info, container, false);
            backgroundColor = (View) view.findViewById(R.id.backgroundColor);
            title = (TextView) view.findViewById(R.id.title);
            body = (TextView) view.findViewById(R.id.body);
            getStarted = (AppCompatButton) view.findViewById(R.id.getStarted);
            settings = (AppCompatButton) view.findViewById(R.id.configure);
            image = (ImageView) view.findViewById(R.id.image);

            getStarted.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInstructions();
                }
            });

            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettings();
                }
            });

            return view;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) {
            return;
        }
        // Uses the org and views set in onCreateView: the main colour goes to the background and
        // both texts, and the highlight colour tints the get-started button.
        backgroundColor.setBackgroundColor(org.getMainColor());
        title.setTextColor(org.getMainColor());
        body.setTextColor(org.getMainColor());
        ViewCompat.setBackgroundTintList(getStarted, ColorStateList.valueOf(org.getHlColor()));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUpView() {
    }

    private void showInstructions() {
        // The instructions are an HTML page packaged in the app's assets, opened by
        // WebviewActivity under a localized title.
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra("Title",
                getString(R.string.WidgetInstructionsTitle)
        );
        intent.putExtra("URL",
                "file:///android_asset/help_html/widget_installation_instructions.html"
        );
        startActivity(intent);
    }

    private void showSettings() {
        // A detached fragment has no context to start the settings screen from.
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), DashboardWidgetSettingsActivity.class);
        startActivity(intent);
    }
}
