/*
 * Explains home-screen shortcuts for the selected organization and creates one when the button is
 * pressed. onCreateView inflates the layout, or returns a blank view when there is no selected org
 * or no container. onActivityCreated checks on API 26+ whether pinned shortcuts are supported,
 * colours the views with the organization's colours and picks the matching explanation. The button
 * runs updateDynamicShortcut, which builds a shortcut for the tenant and either asks the launcher
 * to pin it or adds it as a dynamic shortcut. It shows a tutorial after a dynamic success and a
 * toast on a reported failure.
 */
package net.rd.android.membercentric.fragment;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Organization;

@SuppressWarnings("unused")
public class OrgShortcutInfoFragment extends BaseFragment {

    private static final String TAG = "DashboardWidgetInfoFrag";

    private RelativeLayout root;
    private View backgroundColor;
    private TextView title;
    private TextView body;
    private ImageView image;
    private AppCompatButton createShortcut;

    private Organization org = null;
    /**
     * Set only in onActivityCreated; it stays false below API 26 or when no ShortcutManager is
     * returned, and it decides which explanation text is shown.
     */
    private boolean isRequestPinnedShortcutSupported = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        org = getApplicationManager().getSelectedOrg();
        if (org == null || container == null) {
            return new View(getActivity());
        }

        final View view = inflater.inflate(R.layout.org_shortcut_info, container, false);
        root = (RelativeLayout)view.findViewById(R.id.root);
        backgroundColor = view.findViewById(R.id.backgroundColor);
        title = (TextView)view.findViewById(R.id.title);
        body = (TextView)view.findViewById(R.id.body);
        image = (ImageView)view.findViewById(R.id.image);
        createShortcut = (AppCompatButton)view.findViewById(R.id.createShortcut);

        createShortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDynamicShortcut();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null) { return; }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = getApplicationManager().getSystemService(ShortcutManager.class);
            if (manager != null) {
                isRequestPinnedShortcutSupported = manager.isRequestPinShortcutSupported();
            }
        }

        backgroundColor.setBackgroundColor(org.getMainColor());
        title.setTextColor(org.getMainColor());
        body.setTextColor(org.getMainColor());

        if (isRequestPinnedShortcutSupported) {
            // Fills the "[orgName]" placeholder in the string resource with the organization's
            // short name.
            body.setText(getString(R.string.OrgShortcutInfoPinned).replace("[orgName]", org.getShortName()));
        }
        else {
            body.setText(getString(R.string.OrgShortcutInfoDynamic).replace("[orgName]", org.getShortName()));
        }

        // Tints the button with the organization's highlight colour, while the text and background
        // use the main colour.
        ViewCompat.setBackgroundTintList(createShortcut, ColorStateList.valueOf(org.getHlColor()));
    }

    @Override
    public void setUpView() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void showDynamicShortcutTutorial() {
        body.setText(R.string.OrgShortcutInfoDynamicTutorial);
        image.setImageResource(R.drawable.shortcut_org_dynamic);
        // Hides the button so the tutorial text and image replace the prompt once the dynamic
        // shortcut exists.
        createShortcut.setVisibility(View.GONE);
    }

    private void updateDynamicShortcut() {

        // The selected org is read again at click time rather than taken from the field set in
        // onCreateView.
        Organization org = getApplicationManager().getSelectedOrg();
        if (org == null) { return; }

        // ShortcutManager exists from API 25, so older devices do nothing when the button is
        // pressed.
        if (Build.VERSION.SDK_INT >= 25) {
            try {
                ShortcutManager manager = getApplicationManager().getSystemService(ShortcutManager.class);
                if (manager != null) {
                    // Each tenant needs a bundled branded icon; without one no shortcut is created.
                    int brandedOrgIcon = getResources().getIdentifier("branded_" + org.getTenantCode().toLowerCase(), "drawable", getApplicationManager().getPackageName());
                    // getIdentifier returns 0 when no such drawable exists; for example, tenant
                    // code "ABC" looks up the drawable branded_abc.
                    if (brandedOrgIcon == 0) {
                        Log.e(TAG, "Branded icon branded_" + org.getTenantCode().toLowerCase() + " not found, unable to create shortcut");
                        return;
                    }

                    // The id is fixed per tenant, "ds-" plus the tenant code, so repeated taps for
                    // one organization target the same shortcut id.
                    ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(getApplicationManager(), "ds-" + org.getTenantCode())
                            .setShortLabel(org.getShortName())
                            .setLongLabel(org.getLongName())
                            .setIcon(Icon.createWithResource(getApplicationManager(), brandedOrgIcon));

                    Intent launchAppForOrgIntent = getApplicationManager().getPackageManager().getLaunchIntentForPackage(getApplicationManager().getPackageName());
                    // If the package has no launch intent, the shortcut is built without an intent
                    // and no tenant extra is attached.
                    if (launchAppForOrgIntent != null) {
                        launchAppForOrgIntent.putExtra("TenantCode", org.getTenantCode());
                        shortcutBuilder.setIntent(launchAppForOrgIntent);
                    }

                    ShortcutInfo shortcutInfo = shortcutBuilder.build();

                    List<ShortcutInfo> shortcuts = new ArrayList<>();
                    shortcuts.add(shortcutInfo);

                    // Pinning needs API 26 and a launcher that supports it; otherwise the shortcut
                    // is added to the dynamic list instead.
                    if (Build.VERSION.SDK_INT >= 26 && manager.isRequestPinShortcutSupported()) {
                        // With a null callback the app is not told whether the user accepted; true
                        // only means the pin prompt was requested.
                        boolean success = manager.requestPinShortcut(shortcutInfo, null);
                        Log.v(TAG, "Sent request for pinned shortcut.");
                        if (!success) {
                            Log.e(TAG, "System indicated failure from request to show pinned shortcut prompt.");
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.ErrorFailedToCreateShortcut, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        boolean success = manager.addDynamicShortcuts(shortcuts);
                        Log.v(TAG, "Sent request for dynamic shortcut.");
                        // Only a dynamic add is followed by the tutorial, because a dynamic
                        // shortcut appears only in the app icon's shortcut list.
                        if (success) {
                            showDynamicShortcutTutorial();
                        }
                        else {
                            Log.e(TAG, "System indicated failure from request for dynamic shortcut.");
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.ErrorFailedToCreateShortcut, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                // Any exception while building or submitting the shortcut is only logged, with no
                // toast shown to the user.
                Log.e(TAG, "Failed to update dynamic shortcut: " + ex.getMessage());
            }
        }
    }

}
