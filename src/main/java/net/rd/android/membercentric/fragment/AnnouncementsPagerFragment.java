/*
 * Shows announcements one per page in a ViewPager, reading the list that AnnouncementsFragment
 * published to ApplicationManager and opening at the index passed in the "idx" argument. setUpView
 * builds a FragmentStatePagerAdapter whose pages are AnnouncementDetailFragment instances created
 * from their position alone. Each time a page becomes primary, the adapter calls
 * setActionBarTitle, which shows that announcement's subject as the title and an organization name
 * as the subtitle.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.model.Announcement;

public class AnnouncementsPagerFragment extends BaseFragment {
    private final static String TAG = "AnncPagerFrag";

    private ViewPager pager;
    private PagerAdapter adapter = null;
    private List<Announcement> messages = new ArrayList<Announcement>();
    /**
     * The page to open first; setUpView sets it to -1 after using it, so later calls keep the
     * current page.
     */
    private int selectedIdx = 0;
    /**
     * Cached after the first computation, because it depends only on the organization and build
     * type, not on the page.
     */
    private String pageSubtitle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(false);

        // Defaults to 0 when no index is passed.
        this.selectedIdx = this.getArguments().getInt("idx", 0);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(this.getApplicationManager().getSelectedOrg() != null && container != null) {
            View view = inflater.inflate(R.layout.pager, container, false);

            // Add refs to subviews
            this.pager = (ViewPager)view.findViewById(R.id.pager);

            this.setUpView();

            return view;
        } else {
            // Temporary view to get past initialization (Fragment will be replaced upon tapping one of the other icons)
        	// This is to prevent fatal crash when trying to create fragment with null containing viewgroup.
            return new View(getActivity());
        }
    }

    public void setUpView() {
        if (this.getApplicationManager().getSelectedOrg() == null || this.getActivity() == null) {
            return;
        }

        // This is the same list object the announcements screen stored, so page positions are
        // indexes into it.
        this.messages = this.getApplicationManager().getAnnouncements();
        this.adapter = new PagerAdapter(this.getActivity(), this.getChildFragmentManager());
        this.pager.setAdapter(this.adapter);

        if (this.selectedIdx >= 0) {
            // With no item at the requested index there is nothing to show, so the hosting
            // activity is closed instead.
            if (this.messages == null || this.messages.size() <= this.selectedIdx) {
                // Should never get here...
                Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                if (this.getActivity() != null)
                    this.getActivity().finish();
            } else {
                // Set the selected page
                this.pager.setCurrentItem(this.selectedIdx);
                this.setActionBarTitle(this.selectedIdx);
            }

            this.selectedIdx = -1;
        }
    }

    private void setActionBarTitle(int position) {
        if (this.adapter == null) {
            return;
        }

        ActionBar supportActionBar = ((BaseActivity)(this.getActivity())).getSupportActionBar();
        supportActionBar.setTitle(this.adapter.getPageTitle(position));

        // Subtitle rule: a branded build shows the app name; otherwise the branded name is used
        // when it is non-empty and not the literal text "null", and the long name in all other
        // cases. For example, a non-branded build with an empty branded name shows the long name.
        if (this.pageSubtitle == null) {
            this.pageSubtitle = this.getApplicationManager().getSelectedOrg().getLongName();

            // Condition long name based on branded/dynamic version
            String brandedName = this.getApplicationManager().getSelectedOrg().getBrandedName();

            if (this.getApplicationManager().isBrandedVersion()) {
                this.pageSubtitle = this.getString(R.string.app_name); // Use standard app name
            } else {
                if (brandedName != null && brandedName.length() > 0 && !brandedName.equals("null")) // TODO Shouldn't be "null" here...
                    this.pageSubtitle = brandedName;
            }
        }
        supportActionBar.setSubtitle(this.pageSubtitle);
    }

    public class PagerAdapter extends FragmentStatePagerAdapter {
        Context context;

        public PagerAdapter(Context context, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.context = context;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Called as the pager settles on a page, so the title follows the user's swipes.
            AnnouncementsPagerFragment.this.setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            return AnnouncementsPagerFragment.this.messages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Only the position is passed, so the detail page looks up its announcement by index.
            return AnnouncementDetailFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Out-of-range positions and missing subjects give an empty title instead of an
            // exception.
            if (AnnouncementsPagerFragment.this.messages == null || position >= AnnouncementsPagerFragment.this.messages.size() || position < 0) {
                return "";
            } else {
                Announcement announcement = AnnouncementsPagerFragment.this.messages.get(position);
                if (announcement == null || announcement.getSubject() == null)
                    return "";
                else
                    return announcement.getSubject();
            }
        }
    }
}
