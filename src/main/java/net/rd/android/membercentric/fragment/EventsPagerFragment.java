/*
 * Pages through the events list held by the application manager, one EventDetailFragment per
 * position, starting at the index given in the "idx" argument. setUpView reads the shared list,
 * installs PagerAdapter and jumps to the starting index once, then sets that index to -1 so later
 * calls keep the current page. Whenever the pager settles on a page, setPrimaryItem updates the
 * action bar title to that event's title and the subtitle to an organization name that is worked
 * out once and cached.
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
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.Organization;

public class EventsPagerFragment extends BaseFragment {

    private static final String TAG = "EventsPagerFragment";
    private ViewPager pager;
    /**
     * Replaced by the application manager's list in setUpView; PagerAdapter counts and titles its
     * pages from this field.
     */
    private List<Event> messages = new ArrayList<>();
    /**
     * The starting page from the arguments; it is -1 once setUpView has used it.
     */
    private int selectedIdx = 0;
    /**
     * Worked out on first use in setActionBarTitle and reused for every later page.
     */
    private String pageSubtitle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Arguments must be present when the fragment is created; a missing "idx" opens the first
        // page.
        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Organization org = getApplicationManager().getSelectedOrg();
        View vw;

        if (org == null || container == null) {
            vw = new View(getActivity());
        }
        else {
            vw = inflater.inflate(R.layout.pager, container, false);

            pager = (ViewPager) vw.findViewById(R.id.pager);

            // Called here because the pager field has only just been found.
            setUpView();
        }
        return vw;
    }

    @Override
    public void setUpView() {

        Organization org = getApplicationManager().getSelectedOrg();

        if (org == null || getActivity() == null) {
            return;
        }

        this.messages = getApplicationManager().getEvents();

        pager.setAdapter(new PagerAdapter(
                getActivity(),
                getChildFragmentManager()));

        // Update the selected idx
        if (selectedIdx >= 0) {

            // An index past the end closes the hosting activity instead of showing a wrong page;
            // for example, idx 3 with 3 events fails because the pages run 0 to 2.
            if (messages == null || messages.size() <= selectedIdx) {
                Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
            else {
                pager.setCurrentItem(selectedIdx);
                setActionBarTitle(selectedIdx);
            }

            // Reset whichever branch ran, so the jump and any finish attempt happen only once.
            selectedIdx = -1;
        }
    }

    private void setActionBarTitle(int idx) {

        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        String title = ((PagerAdapter) pager.getAdapter()).getPageTitle(idx).toString();
        actionBar.setTitle(title);
        // The subtitle is the app name on the branded version. Otherwise it is a branded name that
        // is non-empty and not the literal text "null". Failing both, it is the organization's
        // long name.
        if (pageSubtitle == null) {
            pageSubtitle = getApplicationManager().getSelectedOrg().getLongName();
            String brandedName = getApplicationManager().getSelectedOrg().getBrandedName();
            if (getApplicationManager().isBrandedVersion()) {
                pageSubtitle = getString(R.string.app_name);
            }
            else if (brandedName != null && brandedName.length() > 0 && !brandedName.equals("null")) {
                pageSubtitle = brandedName;
            }
        }
        actionBar.setSubtitle(pageSubtitle);
    }

    public class PagerAdapter extends FragmentStatePagerAdapter {

        Context context;

        public PagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            // The pager calls this whenever the current page is set, which keeps the title in step
            // with swipes.
            setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives only its position; FragmentStatePagerAdapter saves and destroys
            // pages that move off screen.
            return EventDetailFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Out-of-range positions and missing titles give an empty string, so the toString call
            // in setActionBarTitle never meets null.
            if (messages == null || position >= messages.size() || position < 0) {
                return "";
            }

            Event message = messages.get(position);
            String title = "";
            if (message != null && message.getTitle() != null) {
                title = message.getTitle();
            }
            return title;
        }
    }
}
