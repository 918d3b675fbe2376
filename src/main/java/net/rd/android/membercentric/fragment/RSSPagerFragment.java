/*
 * Pages through the application manager's shared RSS items, with one RSSDetailFragment per
 * article. It opens at the index from the arguments and keeps the action bar title set to the
 * visible article's title, with a fixed subtitle from the arguments. setUpView builds the adapter
 * on the child fragment manager, jumps to the starting index, and then sets that index to -1 so
 * later calls keep the current page. An out-of-range starting index finishes the activity instead.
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

import com.pkmmte.pkrss.Article;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;

public class RSSPagerFragment extends BaseFragment {

    private static final String TAG = "RSSPagerFragment";

    private PagerAdapter adapter = null;
    private ViewPager pager;
    private List<Article> messages = new ArrayList<>();
    /**
     * The starting page; after setUpView first runs it becomes -1 to mark it used.
     */
    private int selectedIdx = 0;
    private String pageSubtitle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        selectedIdx = getArguments().getInt("idx", 0);
        pageSubtitle = getArguments().getString("PageSubtitle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getApplicationManager().getSelectedOrg() == null || container == null) {
            return new View(getActivity());
        }

        View v = inflater.inflate(R.layout.pager, container, false);
        pager = (ViewPager) v.findViewById(R.id.pager);

        setUpView();

        return v;
    }

    @Override
    public void setUpView() {
        if(getApplicationManager().getSelectedOrg() == null || getActivity() == null) {
            return;
        }

        messages = getApplicationManager().getRSSItems();
        // The child fragment manager is used because the page fragments are nested inside this
        // fragment.
        adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(adapter);

        // For example, index 3 with five items opens page 3 and sets its title. Index 3 with two
        // items logs the error and finishes the activity.
        if(selectedIdx >= 0) {
            if(messages != null && messages.size() > selectedIdx) {
                pager.setCurrentItem(selectedIdx);
                setActionBarTitle(selectedIdx);
            } else {
                Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                if(getActivity() != null) {
                    getActivity().finish();
                }
            }
            selectedIdx = -1;
        }
    }

    private void setActionBarTitle(int position) {
        // This assumes the host activity is a BaseActivity with a support action bar.
        ActionBar bar = ((BaseActivity)getActivity()).getSupportActionBar();
        bar.setTitle(adapter.getPageTitle(position));
        bar.setSubtitle(pageSubtitle);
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

            setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Fragment getItem(int i) {
            // Each page gets only its index; RSSDetailFragment reads the same shared list, so page
            // i shows messages.get(i).
            return RSSDetailFragment.newInstance(i);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A null list or an index out of range gives an empty title instead of throwing.
            if(messages == null || position >= messages.size() || position < 0) {
                return "";
            }

            Article item = messages.get(position);
            return (item != null && item.getTitle() != null) ? item.getTitle() : "";
        }

    }

}
