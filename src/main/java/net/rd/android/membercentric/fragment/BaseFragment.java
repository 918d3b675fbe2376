/*
 * Common base for the app's screens: subclasses build their own views, implement setUpView to
 * refresh them from loaded data, and use the shared helpers here. getAutoLinkMask works out once
 * which link types can be made tappable, by asking the package manager whether email and web
 * intents have handlers, and caches the answer in ApplicationManager. configureSponsorship builds
 * an optional banner header from the organization's sponsorships; tapping it opens the banner's
 * click URL in a browser and logs a Flurry event. cancelNotification removes a posted notification
 * by its id.
 */
package net.rd.android.membercentric.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Sponsorship;

public abstract class BaseFragment extends Fragment {
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Note: This should never be called; all fragments should implement their own onCreateView
        return new View(this.getActivity());
    }

    /**
     * Rebuilds the screen from the data currently held; the subclasses shown call it once their
     * data is ready.
     */
    public abstract void setUpView();

    protected ApplicationManager getApplicationManager() {
        return ApplicationManager.getInstance();
    }

    protected int getAutoLinkMask(Context context) {
        int autoLinkMask; // 0 = None, 1 = Website, 2 = Email, 3 = Both

        // Null means the mask has not been computed yet; the result is stored back, so the intent
        // queries run only until a value is cached.
        Integer appSettingAutoLinkMasking = this.getApplicationManager().getAutoLinkMask();
        if (appSettingAutoLinkMasking == null) {
            // Starts from both and subtracts each missing capability; for example, no email
            // handler but a browser present gives 3 - 2 = 1, website only.
            autoLinkMask = 3;

            // Determine whether the device has an Email program
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("plain/text");
            if (!this.canHandleIntent(context, email))
                autoLinkMask -= 2;

            // Determine whether the device has an Browser program
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
            if (!this.canHandleIntent(context, web))
                autoLinkMask -= 1;

            this.getApplicationManager().setAutoLinkMask(autoLinkMask);
        } else {
            autoLinkMask = appSettingAutoLinkMasking;
        }

        return autoLinkMask;
    }

    protected boolean canHandleIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that can be launched by an implicit intent
        // like the ones built above.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    protected FrameLayout configureSponsorship(LayoutInflater inflater, Organization selectedOrg, String communityCode)
    {
        final ArrayList<Sponsorship> sponsorships = selectedOrg.getSponsorships();

        //create the frame/sponsorship layout and image view
        final FrameLayout sponsorshipFrame = (FrameLayout)inflater.inflate(R.layout.header_sponsorship, null);
        ImageView img = (ImageView) sponsorshipFrame.findViewById(R.id.listSponsorshipBanner);

        boolean hasSponsorship = false;
        for(Sponsorship sponsorship : sponsorships) //find specific sponsorship
        {
            // With a null code the first test compares against "community-null" through string
            // concatenation, so the community-all test is the one meant for that case; the first
            // matching sponsorship wins.
            if(sponsorship.getId().equals("community-" + communityCode)
            || (communityCode == null && sponsorship.getId().equals("community-all")))
            {
                hasSponsorship = true;
                Picasso.with(this.getActivity()).load(sponsorship.getImageUrl()).into(img);
                // The click URL is stored on the frame's tag and read back in onClick.
                sponsorshipFrame.setTag(sponsorship.getClickUrl());
                break;
            }
        }
        if(hasSponsorship)
        {
            final String TenantCode = selectedOrg.getTenantCode();
            sponsorshipFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any failure, for example a missing tag or no activity able to handle the
                    // intent, is swallowed so a banner tap does not crash the screen.
                    try
                    {
                        String clickUrlString = (String)v.getTag();

                        Uri uri = null;

                        try
                        {
                            uri = Uri.parse(clickUrlString.startsWith("http") ? clickUrlString : "http://" + clickUrlString);
                        }
                        catch(Exception ex)
                        {
                            uri = null;
                        }

                        if (uri != null) {
                            // Analytics
                            Map<String,String> trackingMap = new HashMap<String,String>();
                            trackingMap.put("TenantCode", TenantCode);
                            FlurryAgent.logEvent("Sponsorship ad was tapped", trackingMap);

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(browserIntent);
                        }
                        else
                        {
                            Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
                        }
                    }
                    catch(Exception ex) {}
                }
            });
        }

        // Null tells the caller there is no banner to add.
        return hasSponsorship ? sponsorshipFrame : null;
    }

    public static void cancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        // Cancelling an id that has no posted notification has no effect.
        nMgr.cancel(notifyId);
    }

    /**
     * Does nothing by default; screens that react to search override it.
     */
    public void onSearchPressed() { }
}
