/*
 * Promotes a companion app set up on the selected organization. It fills a promo text template
 * with the organization and app names, loads the app's logo, and offers either a launch button or
 * a store badge depending on whether the app's package is installed. onCreateView only finds the
 * views. setUpView runs on every onResume and binds the text, image and click handlers, so the
 * installed check is repeated each time the screen returns, such as after a visit to the store.
 */
package net.rd.android.membercentric.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Organization;

public class EventsentialFragment extends BaseFragment {

    private static final String TAG = "EventsentialFragment";
    private TextView promoText;
    private ImageView eventsentialLogo;
    private ImageButton googlePlayBadge;
    private Button launchIt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Organization org = getApplicationManager().getSelectedOrg();
        View vw;

        // With no organization or parent view a blank view is returned and the view fields stay
        // null.
        if (org == null || container == null) {
            vw = new View(getActivity());
        }
        else {
            vw = inflater.inflate(R.layout.eventsential_activity, container, false);

            promoText = (TextView) vw.findViewById(R.id.promoText);
            eventsentialLogo = (ImageView) vw.findViewById(R.id.eventsentialLogo);
            googlePlayBadge = (ImageButton) vw.findViewById(R.id.googlePlayBadge);
            launchIt = (Button) vw.findViewById(R.id.launchIt);
        }

        return vw;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binding on every resume picks up an install made while this screen was in the
        // background.
        setUpView();
    }

    @Override
    public void setUpView() {

        Organization org = getApplicationManager().getSelectedOrg();

        if (org == null || getActivity() == null) {
            return;
        }

        String text = getString(R.string.EventsentialPromoText);
        // The placeholders "[TenantName]" and "[AppName]" in the string resource are swapped for
        // the organization's long name and the companion app's name.
        text = text.replace("[TenantName]", org.getLongName());
        text = text.replace("[AppName]", org.getEsAppName());
        promoText.setText(text);
        // Picasso fetches the logo in the background and sets it on the image view when it
        // arrives.
        Picasso.with(getActivity())
                .load(org.getEsAppLogoUrl())
                .into(eventsentialLogo);
        final String appName = org.getEsAppName();
        final String packageId = org.getEsPackageId();
        // A market: URI is handled by a store app on the device; if none can handle it,
        // startActivity throws and the handler below logs the error.
        final String marketUrl = "market://details?id=" + packageId;
        googlePlayBadge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                    startActivity(intent);
                }
                catch (Exception e) {
                    Log.e(TAG, "Unable to open Play Store page: " + e.getMessage());
                    // The stack trace is printed only when the message is null, so the log always
                    // gets some detail.
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }
                }
            }
        });
        launchIt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    Intent launch = new Intent();
                    // getLaunchIntentForPackage returns null when the package is missing or has no
                    // launcher activity; the NullPointerException that follows lands in the catch,
                    // which shows a toast naming the app.
                    launch = getActivity().getPackageManager().getLaunchIntentForPackage(packageId);
                    launch.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(launch);
                }
                catch (Exception e) {
                    Log.e(TAG, "Unable to launch MemberCentric: " + e.getMessage());
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }
                    // The error template's "[AppName]" placeholder is filled with the companion
                    // app's name.
                    String err = getResources().getString(R.string.ErrorUnableToLaunchEventsential);
                    err = err.replace("[AppName]", appName);
                    Toast.makeText(
                            getActivity(),
                            err,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        boolean appInstalled = false;

        try {
            // Iterate through installed packages to see if the Eventsential app is already installed
            List<PackageInfo> packages = getActivity().getPackageManager().getInstalledPackages(0);
            // A package whose name equals the organization's package id counts as installed.
            for (PackageInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(org.getEsPackageId())) {
                    appInstalled = true;
                    break;
                }
            }
        }
        catch (Exception e) {
            // Any failure during the search leaves appInstalled false, so the store badge is
            // shown.
            Log.e(TAG, "Exception caught while attempting to search for Eventsential on the device: " + e.getMessage());
        }

        // When the app is installed the launch button shows and the logo also launches the app.
        // Otherwise the badge shows and the logo opens the store page. Only one of the two buttons
        // is visible at a time.
        if (appInstalled) {
            launchIt.setVisibility(View.VISIBLE);
            googlePlayBadge.setVisibility(View.GONE);

            // Same launch steps and toast as the launch button, so tapping the logo behaves like
            // that button.
            eventsentialLogo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {
                        Intent launch = new Intent();
                        launch = getActivity().getPackageManager().getLaunchIntentForPackage(packageId);
                        launch.addCategory(Intent.CATEGORY_LAUNCHER);
                        startActivity(launch);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Unable to launch MemberCentric: " + e.getMessage());
                        if (e.getMessage() == null) {
                            e.printStackTrace();
                        }
                        String err = getResources().getString(R.string.ErrorUnableToLaunchEventsential);
                        err = err.replace("[AppName]", appName);
                        Toast.makeText(
                                getActivity(),
                                err,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        else {
            launchIt.setVisibility(View.GONE);
            googlePlayBadge.setVisibility(View.VISIBLE);

            // Same store link as the badge, so tapping the logo behaves like the badge.
            eventsentialLogo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                        startActivity(intent);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Unable to open Play Store page: " + e.getMessage());
                        if (e.getMessage() == null) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
