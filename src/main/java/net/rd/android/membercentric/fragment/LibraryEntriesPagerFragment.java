/*
 * Shows library documents one per page in a swipeable pager, starting at the index passed in the
 * "idx" argument. The list comes from the application manager, where
 * LibraryEntriesFragment.openEntry stores it. Each page is a LibraryEntryDetailFragment created
 * from its position. The action bar title follows the page in front.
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
import net.rd.android.membercentric.model.LibraryDocument;

public class LibraryEntriesPagerFragment extends BaseFragment {



    // declare constants ...................................................................................................................................................................

    private static final String TAG                 = "LibraryEntriesPagFrag";




    // declare variables ................................................................................................................................................................

    private ViewPager    pager;         //! Viewpager used to swipe between items

    /**
     * Starts as an empty list so getCount works before setUpView replaces it with the stored list.
     */
    private List<LibraryDocument> documents = new ArrayList<LibraryDocument>();

    private PagerAdapter adapter        = null;       //! Adapter used to generate views to be swiped through

    /**
     * Reset to -1 after first use, so later setUpView calls keep the current page instead of
     * jumping back.
     */
    private int          selectedIdx    = 0;          //! The index of the entry to be displayed on load




    // ..................................................................................................................................................................


    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Set up action bar
        setHasOptionsMenu(true);

        // Store the reference of whichever article the user clicked
        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
        // Without an organization or container, an empty view is returned and setUpView is not
        // called.
        if (getApplicationManager().getSelectedOrg()==null | group==null) {
            return new View(getActivity());
        }
        View root = inflater.inflate(R.layout.pager, group, false);
        pager = (ViewPager)root.findViewById(R.id.pager);
        setUpView();
        return root;
    }

    @Override public void setUpView() {
        if ( getApplicationManager().getSelectedOrg()==null || getActivity()==null )
            return;

        documents = getApplicationManager().getLibraryDocuments();

        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(adapter);

        if (selectedIdx>=0) {
            // An index past the end closes the activity, e.g. an index of 5 with 5 documents.
            if (documents == null || documents.size()<=selectedIdx) {
                Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                if (getActivity()!=null) {
                    getActivity().finish();
                }
            } else {
                pager.setCurrentItem(selectedIdx);
                setActionBarTitle(selectedIdx);
            }
            selectedIdx = -1;
        }
    }

    private void setActionBarTitle(int position) {
        // Set the action bar's title and subtitle from the document at the given position
        ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
        // The title and subtitle come from the adapter, so this works only once the PagerAdapter
        // is set.
        actionBar.setTitle(((PagerAdapter)(pager.getAdapter())).getPageTitle(position));
        actionBar.setSubtitle(((PagerAdapter)(pager.getAdapter())).getPageSubtitle(position));
    }


    // ..................................................................................................................................................................

    public class PagerAdapter extends FragmentStatePagerAdapter {

        Context context;

        public PagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        /**
         * This is called as the front page changes, so the title follows each swipe.
         */
        @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            setActionBarTitle(position);
        }

        @Override public int getCount() {
            return documents.size();
        }

        @Override public Fragment getItem(int position) {
            // Only the position is passed, and the page finds its own document from it.
            return LibraryEntryDetailFragment.newInstance(position);
        }

        @Override public CharSequence getPageTitle(int position) {
            if (documents != null && position<documents.size() && position>=0) {
                LibraryDocument d = documents.get(position);
                if (d!=null && d.getDocumentTitle()!=null) {
                    return d.getDocumentTitle();
                }
            }
            // A missing document or title gives an empty title rather than null.
            return "";
        }

        public CharSequence getPageSubtitle(int position) {
            // Always null, so the action bar shows no subtitle.
            return null;
        }
    }



}
