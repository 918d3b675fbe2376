/*
 * Hosts a ViewPager that pages through the application manager's volunteer opportunities, one
 * VolunteerOpportunityDetailFragment per position. onCreate reads the starting index, and
 * onCreateView binds the pager and calls setUpView. setUpView takes the list, builds an adapter on
 * the child fragment manager, and jumps to the starting index once, finishing the activity when
 * that index is past the end of the list. Each time the pager sets its primary page, the adapter
 * sets the action bar title to that opportunity's title and the subtitle to a cached organization
 * name.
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
import net.rd.android.membercentric.model.VolunteerOpportunity;

/**
 * Create pager view to handle full-screen volunteer opportunities.
 */
public class VolunteerPagerFragment extends BaseFragment {
    private static final String TAG = "VolPagerFrag";

    private ViewPager pager;
    /**
     * Stays null until setUpView runs, and setActionBarTitle returns early while it is.
     */
    private PagerAdapter adapter = null;
    /**
     * The adapter reads count and titles from this field on each call, so replacing the list in
     * setUpView changes what it reports.
     */
    private List<VolunteerOpportunity> opportunities = new ArrayList<VolunteerOpportunity>();

    /**
     * Starting page; set to -1 once used so later setUpView calls do not jump back to it.
     */
    private int selectedIdx = 0;
    /**
     * Computed on the first title update and reused after that.
     */
    private String pageSubtitle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Make sure org is selected, if not, return empty page
        if(getApplicationManager().getSelectedOrg() == null || container == null){
            return new View(getActivity());
        }

        View v = inflater.inflate(R.layout.pager, container, false);

        pager = (ViewPager) v.findViewById(R.id.pager);

        // Must come after the pager is found, because setUpView sets its adapter.
        setUpView();

        return v;
    }

    @Override
    public void setUpView() {
        if ( getApplicationManager().getSelectedOrg() == null || getActivity() == null ) {
            return;
        }

        opportunities = getApplicationManager().getVolunteerOpportunities();
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(adapter);

        if(selectedIdx >= 0 ){
            // For example, with 3 opportunities index 3 fails the check (3 <= 3) and the activity
            // is finished.
            if(opportunities == null || opportunities.size() <= selectedIdx){
                //Something went wrong -- idx is out of bounds; kill activity.
                Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                if(getActivity() != null){
                    getActivity().finish();
                }
            }else{
                pager.setCurrentItem(selectedIdx);
                setActionBarTitle(selectedIdx);
            }

            //Reset once the idx is consumed
            selectedIdx = -1;
        }
    }

    /**
     * Fill out the action bar with the opportunity title and the organization subtitle.
     */
    private void setActionBarTitle(int position){
        if ( adapter == null ) {
            return;
        }

        //Make sure the title is displayed and set appropriately.
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(adapter.getPageTitle(position));

        if ( pageSubtitle == null ) {
            pageSubtitle = getApplicationManager().getSelectedOrg().getLongName();

            //Use branded name if appropriate
            String brand = getApplicationManager().getSelectedOrg().getBrandedName();
            // Priority is the app name in the branded build, then the organization's branded name
            // unless it is empty or the text "null", then its long name.
            if(getApplicationManager().isBrandedVersion()){
                pageSubtitle = getString(R.string.app_name);
            }else if (brand != null && brand.length() > 0 && !brand.equals("null")) {
                //Use branded name if it is available
                pageSubtitle = brand;
            }
        }
        actionBar.setSubtitle(pageSubtitle);
    }

    public class PagerAdapter extends FragmentStatePagerAdapter {
        Context context;

        public PagerAdapter(Context ctx, FragmentManager fm) {
            super(fm);
            this.context = ctx;
        }

        @Override
        public void setPrimaryItem (ViewGroup container, int position, Object object){
            super.setPrimaryItem(container, position, object);

            // ViewPager calls this on each layout pass as well as on page changes, so the title
            // always follows the visible page.
            setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            return opportunities == null ? 0 : opportunities.size();
        }

        @Override
        public Fragment getItem(int position) {
            // The pager position is passed as the detail fragment's index, so pager order must
            // match the application manager's list order.
            return VolunteerOpportunityDetailFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Out-of-range positions or a missing list give an empty title instead of throwing.
            if(opportunities == null || position >= opportunities.size() || position < 0) {
                return "";
            }

            VolunteerOpportunity art = opportunities.get(position);
            if(art == null || art.getTitle() == null) {
                return "";
            }

            return art.getTitle();
        }
    }
}
