/*
 * Pages through blog entries in a ViewPager, taking the list from ApplicationManager and opening
 * at the "idx" argument, with one BlogEntryDetailFragment per position. Page changes set the
 * action bar title to the entry's blog title and clear the subtitle. deleteItemAt removes an entry
 * from that shared list, first moving the pager off the page being removed if needed, then
 * recreates every page, flags ApplicationManager to refresh the blog list, and closes the activity
 * when nothing remains.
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
import net.rd.android.membercentric.model.BlogEntry;

public class BlogEntriesPagerFragment extends BaseFragment {
    private final static String TAG = "BlogEntriesPagerFrag";

    private ViewPager pager = null;
    private List<BlogEntry> blogs = new ArrayList<BlogEntry>();
    private PagerAdapter adapter = null;
    /**
     * The page to open first; setUpView resets it to -1 after using it.
     */
    private int selectedIdx = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the announcements pager, this screen registers for options-menu callbacks.
        this.setHasOptionsMenu(true);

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
    	if ((this.getApplicationManager().getSelectedOrg() == null) || (this.getActivity() == null)) {
            return;
        }

    	// A shared list object: deleteItemAt removes entries from it directly, so the change is
    	// visible to anything else holding the same list.
    	this.blogs = this.getApplicationManager().getBlogEntries();
        this.adapter = new PagerAdapter(this.getActivity(), this.getChildFragmentManager());
        this.pager.setAdapter(this.adapter);

        if (this.selectedIdx >= 0) {
            if (this.blogs == null || this.blogs.size() <= this.selectedIdx) {
                // Should never get here...
                Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                if (this.getActivity() != null)
                    this.getActivity().finish();
            } else {
                // Set the selected page
                this.pager.setCurrentItem(this.selectedIdx);
                this.setActionBarTitle(this.selectedIdx);
            }

            // Reset so that rebuilding the adapter later does not jump back to the initial page.
            this.selectedIdx = -1;
        }
    }

    private void setActionBarTitle(int position) {
        if (this.adapter == null) {
            return;
        }

        Log.v(TAG, "Setting action bar title to " + this.adapter.getPageTitle(position));
        ActionBar supportActionBar = ((BaseActivity) this.getActivity()).getSupportActionBar();
        supportActionBar.setTitle(this.adapter.getPageTitle(position));
        // getPageSubtitle always returns null, so any subtitle left by another screen is cleared.
        supportActionBar.setSubtitle(this.adapter.getPageSubtitle(position));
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
            BlogEntriesPagerFragment.this.setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            return BlogEntriesPagerFragment.this.blogs.size();
        }

        @Override
        public Fragment getItem(int position) {
            return BlogEntryDetailFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (BlogEntriesPagerFragment.this.blogs == null || position >= BlogEntriesPagerFragment.this.blogs.size() || position < 0) {
                return "";
            } else {
                BlogEntry blogEntry = BlogEntriesPagerFragment.this.blogs.get(position);
                if (blogEntry == null || blogEntry.getBlogTitle() == null)
                    return "";
                else
                    return blogEntry.getBlogTitle();
            }
        }

        public CharSequence getPageSubtitle(int position) {
            return null;
        }

        @Override
        public int getItemPosition(Object object){
            // POSITION_NONE makes notifyDataSetChanged drop and recreate every page, so after a
            // removal each position gets a fresh fragment for the entry now at that index.
            return POSITION_NONE;
        }
    }

    public void deleteItemAt(int index) {
        if (index < 0 || index >= this.blogs.size() || this.blogs.size() == 0) {
            Log.e(TAG, "Unable to delete item; position is invalid or list is empty");
        } else {
            // The pager moves first only when another entry exists and the page being shown is the
            // one being removed.
            if ((this.blogs.size() > 1) && (index == this.pager.getCurrentItem())) {
                // Check the index to see if we've removed the currently selected item (in which case we need to navigate elsewhere prior to removal)
                boolean isLastItem = index == (this.blogs.size() - 1);

                // Last entry: step back one. With 3 entries showing index 2, the pager moves to 1,
                // and after removal 2 entries remain with index 1 still shown.
                if (isLastItem) {
                    // Navigate to the previous item before removing the item
                    this.pager.setCurrentItem(index - 1, true);
                    this.setActionBarTitle(index - 1);
                } else {
                    // Navigate to the next item before removing the item
                    if (index != 0) {
                        // At index 0 the pager does not move, and after removal the next entry
                        // shifts into position 0 and is shown there; otherwise it moves to index +
                        // 1, which the step after removal pulls back by one.
                        this.pager.setCurrentItem(index + 1, true);
                        this.setActionBarTitle(index + 1);
                    }
                }
            }

            try {
                this.blogs.remove(index);
                this.adapter.notifyDataSetChanged();
                // The entries after the removed one move down an index; the pager follows the one it shows.
                if (this.pager.getCurrentItem() > index) {
                    // With 3 entries showing 1, deleting 1 first moves the pager to 2; removal
                    // shifts that entry to 1, and the pager follows it here without animation.
                    this.pager.setCurrentItem(this.pager.getCurrentItem() - 1, false);
                }
                // The refresh flag is set only when the removal and the adapter update both
                // succeeded.
                this.getApplicationManager().setRefreshBlogList(true);
            } catch (Exception e) {
                Log.e(TAG, "Exception while attempting to remove blog item from pager: " + e.getMessage());
            }

            // If the removal results in no remaining pages, close the activity...
            if (this.blogs.size() == 0 && this.getActivity() != null) {
                this.getActivity().finish();
            }
        }
    }
}
