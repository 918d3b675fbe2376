/*
 * Shows a list of blog entries for the selected organization: all entries or the user's own,
 * ordered as recent, top rated or most read, or the entries of one community, or the user's
 * unpublished entries. getBlogs starts a GetBlogsTask, which picks the API list from communityKey,
 * filterType, showUnpublished and listType, then stores the response in apiBlogs and calls
 * setUpView. setUpView adds the UNPUBLISHED and LOAD_MORE placeholder rows, copies everything into
 * listContent, starts one SanitizeDescriptionTask per entry to fill in missing previews, sorts the
 * user's own list locally, and binds or refreshes BlogsAdapter. The adapter draws placeholder rows
 * by their key and filters rows against the search query. Paging never uses an offset: "load more"
 * raises numEntries by PAGE_SIZE and fetches the whole longer list again. onPause cancels a
 * running fetch and onResume starts it again.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogEntryComposeActivity;
import net.rd.android.membercentric.activity.BlogEntryDetailActivity;
import net.rd.android.membercentric.activity.BlogsActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.DateTimeUtils;
import net.rd.android.membercentric.util.Tools;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * Fragment that owns the list state and every task and listener named in the overview; the
 * enclosing activity supplies the arguments read in onCreate.
 */
public class BlogsFragment extends BaseFragment {

    private static final String TAG = "BlogsFragment";
    /**
     * Number of entries in one page. numEntries starts at this value and grows by it on each "load
     * more" tap, so after two taps the request asks for 90 entries.
     */
    private static final int PAGE_SIZE = 30;

    /**
     * Enumeration for the different types of lists
     */
    private enum ListType { RECENT, TOPRATED, POPULAR }
    /**
     * ALL asks the server for a list already ordered by listType. MINE is fetched once and
     * re-sorted locally when the user switches tabs.
     */
    private enum FilterType { ALL, MINE }

    /**
     * Blog key of the synthetic last row that requests another page. The click handler, the
     * adapter and the comparator all match it against getBlogKey() and view tags, so a real blog
     * key must never equal it.
     */
    private static final String LOAD_MORE = "_LOADMORE";
    /**
     * Blog key of the synthetic first row that opens the unpublished list. It is matched the same
     * way as LOAD_MORE.
     */
    private static final String UNPUBLISHED = "_UNPUBLISHED";

    // Members for views
    private RelativeLayout buttonsContainer;
    private RadioButton all;
    private RadioButton mine;
    private RadioButton recent;
    private RadioButton topRated;
    private RadioButton popular;
    private SwipeRefreshLayout ptrLayout;
    private ListView listView;
    private TextView noItems;
    private FloatingActionButton fabCompose;

    // Action bar members
    private MenuItem searchActionView = null;
    /**
     * Toggles the empty view against the list when setUpView re-runs the search filter on fresh
     * data.
     */
    private Filter.FilterListener searchViewFilterListener = null;

    // Parameters
    private String communityKey = null;
    /**
     * Set to true only after a successful response. setUpView does nothing until it is true, and
     * onResume uses it to decide whether a restarted fetch shows the modal dialog.
     */
    private boolean hasLoaded = false;
    /**
     * When true, the next setUpView builds a new adapter instead of refreshing the old one, then
     * sets it back to false.
     */
    private boolean reinitAdapter = false;
    /**
     * Read from the arguments. It forces MINE/RECENT, hides the tab buttons, makes the fetch ask
     * for "unpublished", and keeps the UNPUBLISHED row out of the list.
     */
    private boolean showUnpublished = false;
    /**
     * Used only when communityKey is set, to decide whether the compose button is shown.
     */
    private boolean isCommunityMember = false;
    /**
     * Set by cancelTasks when it cancels a running fetch, so onResume knows to start that fetch
     * again.
     */
    private boolean fetchCancelled = false;

    // State data
    private ArrayList<BlogEntry> apiBlogs;
    /**
     * The list shown by the adapter. ArrayAdapter keeps it as its backing list, so setUpView
     * refills it in place rather than replacing it.
     */
    private ArrayList<BlogEntry> listContent;
    private BlogsAdapter adapter;
    /**
     * Total number of entries requested from the server, not a page offset.
     */
    private int numEntries = PAGE_SIZE;
    private FilterType filterType = FilterType.ALL;
    private ListType listType = ListType.RECENT;

    // Async tasks
    private GetBlogsTask getBlogsTask;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Retrieve intent data
        Bundle args = getArguments();
        if (args != null) {
            communityKey = args.getString("CommunityKey");
            isCommunityMember = args.getBoolean("IsCommunityMember");
            showUnpublished = args.getBoolean("ShowUnpublished");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Organization selectedOrg = getApplicationManager().getSelectedOrg();

        // With no activity, no selected organization or no container, a blank view is returned and
        // no listeners or fetch are set up.
        if (getActivity() == null || selectedOrg == null || container == null) {
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.blog_list_activity, container, false);

        // Get references to UI elements
        buttonsContainer = (RelativeLayout) view.findViewById(R.id.buttonsContainer);
        all = (RadioButton) view.findViewById(R.id.all);
        mine = (RadioButton) view.findViewById(R.id.mine);
        recent = (RadioButton) view.findViewById(R.id.recent);
        topRated = (RadioButton) view.findViewById(R.id.topRated);
        popular = (RadioButton) view.findViewById(R.id.popular);
        ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        listView = (ListView) view.findViewById(R.id.listView);
        noItems = (TextView) view.findViewById(R.id.noItems);
        fabCompose = (FloatingActionButton) view.findViewById(R.id.fabCompose);

        // Unpublished mode always shows the user's own entries by date, so the tabs are hidden. A
        // community list ignores the filter and list type in doInBackground, so its tabs are
        // hidden as well.
        if (showUnpublished) {
            buttonsContainer.setVisibility(View.GONE);
            filterType = FilterType.MINE;
            listType = ListType.RECENT;
        } else if (communityKey != null) {
            buttonsContainer.setVisibility(View.GONE);
        }

        // Pull-to-refresh fetches the same number of entries again without the modal dialog. The
        // spinner is stopped in onPostExecute or in cancelTasks.
        ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getBlogs(numEntries, false);
            }
        });
        ptrLayout.setColorSchemeColors(selectedOrg.getMainColor());

        // Header rows carry no tag, so the click handler ignores taps on them.
        listView.setEmptyView(noItems);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() == null) { return; }
                // Header views (e.g. sponsorship) carry no tag
                Object tagObject = view.getTag();
                if (tagObject == null)  { return; }
                String tag = tagObject.toString();

                // The LOAD_MORE row shows its own spinner, then the whole list is fetched again
                // with one more page. For example, 30 entries become a request for 60.
                if (tag.equals(LOAD_MORE)) {
                    ProgressBar progressBar = null;

                    try {
                        progressBar = (ProgressBar) view.findViewById(R.id.progress);
                    } catch (Exception ex) {
                        Log.e(TAG, "Cannot find progress bar view: " + ex.getMessage());
                    }

                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    // Without this guard, repeated taps during a fetch would keep raising
                    // numEntries even though getBlogs drops the extra requests.
                    if (getBlogsTask == null || !getBlogsTask.getStatus().equals(GetBlogsTask.Status.RUNNING)) {
                        numEntries += PAGE_SIZE;
                        getBlogs(numEntries, false);
                    } else {
                        Log.v(TAG, "Fetch request is already running.");
                    }
                } else if (tag.equals(UNPUBLISHED)) {
                    // Opens a second instance of this screen in unpublished mode for the same
                    // community key.
                    Intent intent = new Intent(getActivity(), BlogsActivity.class);
                    intent.putExtra("CommunityKey", communityKey);
                    intent.putExtra("ShowUnpublished", true);
                    startActivity(intent);
                } else {
                    // Copy the data and strip out the bottom and top items
                    ArrayList<BlogEntry> blogs = new ArrayList<BlogEntry>(adapter.filtered);
                    if (blogs.size() > 0 && blogs.get(0).getBlogKey().equals(UNPUBLISHED)) {
                        blogs.remove(0);
                    }
                    if (blogs.size() > 0 && blogs.get(blogs.size() - 1).getBlogKey().equals(LOAD_MORE)) {
                        blogs.remove(blogs.size() - 1);
                    }
                    // The detail screen receives this list and an index into it. Placeholders are
                    // stripped first so the index matches. For example, with UNPUBLISHED at the
                    // top, the first real entry is idx 0, not 1.
                    getApplicationManager().setBlogEntries(new ArrayList<BlogEntry>(blogs));

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);

                    // Stays -1 when no entry has the tapped view's tag, and then nothing is
                    // opened.
                    int idx = -1;

                    for (int i=0; i< blogs.size(); i++) {
                        if (blogs.get(i).getBlogKey().equals(tag)) {
                            idx = i;
                            break;
                        }
                    }

                    if (idx >= 0) {
                        Intent intent = new Intent(getActivity(), BlogEntryDetailActivity.class);
                        intent.putExtra("idx", idx);
                        startActivity(intent);
                    }
                }
            }
        });

        // Changing the filter starts again from one page and shows the modal dialog, since the
        // list changes completely.
        all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    filterType = FilterType.ALL;
                    numEntries = PAGE_SIZE;
                    getBlogs(numEntries, true);
                }
            }
        });

        mine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    filterType = FilterType.MINE;
                    numEntries = PAGE_SIZE;
                    getBlogs(numEntries, true);
                }
            }
        });

        // In ALL mode the server returns each ordering as its own list, so it is fetched again. In
        // MINE mode the list already held is re-sorted by BlogsComparator, which reads listType.
        recent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    listType = ListType.RECENT;
                    if (filterType == FilterType.ALL) {
                        numEntries = PAGE_SIZE;
                        getBlogs(numEntries, true);
                    } else {
                        sortList();
                    }
                }
            }
        });

        // Same rule as the recent tab, for top rated order.
        topRated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    listType = ListType.TOPRATED;
                    if (filterType == FilterType.ALL) {
                        numEntries = PAGE_SIZE;
                        getBlogs(numEntries, true);
                    } else {
                        sortList();
                    }
                }
            }
        });

        // Same rule as the recent tab, for most read order.
        popular.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    listType = ListType.POPULAR;
                    if (filterType == FilterType.ALL) {
                        numEntries = PAGE_SIZE;
                        getBlogs(numEntries, true);
                    } else {
                        sortList();
                    }
                }
            }
        });

        //
        // Setup for search view
        //
        searchViewFilterListener = new Filter.FilterListener() {
            // count is the number of rows left after filtering. Zero swaps the list for the "no
            // items" view.
            public void onFilterComplete( int count) {
                if (count == 0) {
                    noItems.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    noItems.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        };

        //
        // Setup compose button
        //
        if (communityKey == null || isCommunityMember ) {
            fabCompose.setColorNormal(selectedOrg.getHlColor());
            fabCompose.setColorPressed(Tools.getDarkenedColor(selectedOrg.getHlColor()));

            fabCompose.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), BlogEntryComposeActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            fabCompose.setVisibility(View.GONE);
        }

        //
        // Configure sponsorship
        //
        FrameLayout sponsorshipLayout = super.configureSponsorship(inflater, selectedOrg, communityKey);
        if (sponsorshipLayout != null) {
            listView.addHeaderView(sponsorshipLayout);
        }

        // First fetch, shown with the modal loading dialog.
        getBlogs(numEntries, true);

        return view;
    }

    @Override
    public void onResume() {
        // A fetch cancelled in onPause is restarted modally only if nothing had loaded yet.
        // Otherwise it refreshes quietly.
        super.onResume();
        // A fetch cancelled by onPause is started again on return.
        if (fetchCancelled) {
            fetchCancelled = false;
            getBlogs(numEntries, !hasLoaded);
        }
        // Another screen can set this flag to ask for a quiet refetch. It is cleared once the
        // fetch has been started.
        if (getApplicationManager().isRefreshBlogList()) {
            getBlogs(numEntries, false);
            getApplicationManager().setRefreshBlogList(false);
        }
    }

    @Override
    public void onPause() {
        this.cancelTasks();
        getApplicationManager().setRefreshBlogList(false);
        super.onPause();
    }

    @Override
    public void setUpView() {
        if (getActivity() == null) { return; }
        if (!hasLoaded) {
            Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            return;
        }
        if (apiBlogs == null) {
            apiBlogs = new ArrayList<BlogEntry>();
        }

        // Add in the UNPUBLISHED item when showing the user's own published blogs
        if (filterType == FilterType.MINE && !showUnpublished) {
            // The UNPUBLISHED row goes at the top of the user's own published list only.
            apiBlogs.add(0, new BlogEntry(UNPUBLISHED,null,null,null,null,true,null,null,null,null,null,null,null,null,null,null,null,null,false,-1,-1,-1,-1,null,null,false));
        }

        // Add in the LOAD_MORE item if we have a full page size of data
        // (This assumes we returned a number of items equal to the page size -- which isn't always true)
        if (apiBlogs.size() - ((filterType == FilterType.MINE && !showUnpublished) ? 1 : 0) == numEntries) {
            apiBlogs.add(new BlogEntry(LOAD_MORE,null,null,null,null,true,null,null,null,null,null,null,null,null,null,null,null,null,false,-1,-1,-1,-1,null,null,false));
        }

        // Refilling in place keeps the adapter's backing list the same object.
        if (listContent == null) {
            listContent = new ArrayList<BlogEntry>(apiBlogs);
        } else {
            listContent.clear();
            listContent.addAll(apiBlogs);
        }

        if (!listContent.isEmpty()) {
            // Use a separate thread to sanitize the description text
            for (BlogEntry blog : listContent) {
                new SanitizeDescriptionTask(blog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Only MINE needs local sorting. The comparator keeps UNPUBLISHED first and LOAD_MORE
            // last whatever the order.
            if (filterType == FilterType.MINE) {
                Collections.sort(listContent, new BlogsComparator());
            }

            if (adapter == null || reinitAdapter) {
                // A search that is open when the adapter is created is applied to the new data
                // straight away.
                adapter = new BlogsAdapter(getActivity(), R.layout.blogs_list_item, listContent, getApplicationManager().getSelectedOrg());
                listView.setAdapter(adapter);

                reinitAdapter = false;

                if (searchActionView != null && MenuItemCompat.isActionViewExpanded(searchActionView)) {
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);

                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
                    }
                }
            } else {
                // items is the unfiltered source that BlogFilter reads, so it gets a copy.
                // filtered points at the live list.
                adapter.items = (ArrayList<BlogEntry>)listContent.clone();
                adapter.filtered = listContent;
                // An open search is re-applied so new data does not show unfiltered under a
                // visible query.
                if (searchActionView != null && MenuItemCompat.isActionViewExpanded(searchActionView)) {
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);

                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
                    }
                }

                adapter.notifyDataSetChanged();
            }

            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        } else {
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // The response is used once. A later call without a new response starts from an empty
        // list.
        apiBlogs = null;
    }

    private void sortList() {
        // Does nothing until the first list has been shown, because both the list and the adapter
        // must exist.
        if (listContent == null || adapter == null) { return; }

        Collections.sort(listContent, new BlogsComparator());
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts a fetch only when none is running. Otherwise the request, including its showModal
     * choice, is dropped. Args carries only the tenant code and count; which list to fetch is read
     * from the fields when the background work runs.
     */
    private void getBlogs(int numEntries, boolean showModal) {
        if (getActivity() == null) { return; }

        if (getBlogsTask == null || !getBlogsTask.getStatus().equals(GetBlogsTask.Status.RUNNING)) {
            Organization selectedOrg = getApplicationManager().getSelectedOrg();
            getBlogsTask = new GetBlogsTask(getActivity(), showModal);
            GetBlogsTask.Args args = getBlogsTask.new Args(selectedOrg.getTenantCode(), numEntries);
            getBlogsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Sets up the search item. Submitting a query filters the list, and clearing or collapsing
        // the search restores the full list.
        inflater.inflate(R.menu.blogs, menu);

        try {
            // Set up for the search action view
            searchActionView = menu.findItem(R.id.search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);

            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.MenuItemSearch));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        if (adapter != null && adapter.getFilter() != null) {
                            adapter.getFilter().filter(query);
                            InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                        }

                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String query) {
                        // An empty query, for example after the text is cleared, restores the full
                        // list without waiting for submit.
                        if (query.length() == 0 && adapter != null && adapter.getFilter() != null) {
                            adapter.getFilter().filter(query);
                        }

                        // Returning false leaves the default SearchView handling of text changes
                        // in place.
                        return false;
                    }
                });
            }

            MenuItemCompat.setOnActionExpandListener(searchActionView, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // An empty filter makes BlogFilter return the whole unfiltered list.
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter("");
                    }

                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });
        } catch (Exception ex) {
            // A failure here leaves the menu without search handling. The stack trace is printed
            // only when there is no message to log.
            Log.e(TAG, "Unable to set up search view: " + ex.getMessage());

            if (ex.getMessage() == null) {
                ex.printStackTrace();
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getActivity() == null) { return super.onOptionsItemSelected(item); }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels the fetch and clears the field so the guard in getBlogs lets the next fetch start.
     * Work for a fetch that was running is done here because a cancelled AsyncTask does not run
     * onPostExecute.
     */
    protected void cancelTasks() {
        if (this.getBlogsTask != null) {
            if (this.getBlogsTask.getStatus().equals(GetBlogsTask.Status.RUNNING)) {
                // The cancelled task skips onPostExecute, so its dialog and spinner are cleared here.
                fetchCancelled = true;
                LoadingDialog dialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                if (dialog != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                }
                ptrLayout.setRefreshing(false);
            }
            this.getBlogsTask.cancel(true);
            this.getBlogsTask = null;
        }
    }


    /**
     * Keeps two lists: items, the unfiltered copy the filter searches, and filtered, the current
     * result. getView draws from ArrayAdapter's own backing list, which publishResults rewrites.
     */
    private class BlogsAdapter extends ArrayAdapter<BlogEntry> {
        private Context context;
        private int resource;
        private Filter filter;

        public ArrayList<BlogEntry> filtered;
        public ArrayList<BlogEntry> items;

        public BlogsAdapter(Context context, int resource, ArrayList<BlogEntry> objects, Organization selectedOrg) {
            super(context, resource, objects);
            this.context = context;
            this.resource = resource;
            this.filtered = objects;
            this.items = (ArrayList<BlogEntry>)objects.clone();
            this.filter = new BlogFilter();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout view = null;
            LinearLayout content = null;
            TextView title = null;
            FrameLayout textPostLayout = null;
            TextView byline = null;
            TextView body = null;
            TextView timestamp = null;
            RoundedImageView icon = null;
            FrameLayout loadMoreLayout = null;
            ProgressBar progressBar = null;

            // Real entries and both placeholder rows share one layout. Each case shows one of the
            // content, unpublished or load-more sections and hides the others.
            BlogEntry item = getItem(position);

            // A new row wraps the inflated layout in a FrameLayout, and recycled rows are cast
            // back to it.
            if (convertView == null) {
                view = new FrameLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
                li.inflate(resource, view, true);
            } else {
                view = (FrameLayout) convertView;
            }

            // Get references to UI elements
            content = (LinearLayout) view.findViewById(R.id.content);
            title = (TextView) view.findViewById(R.id.title);
            textPostLayout = (FrameLayout) view.findViewById(R.id.unpublished);
            byline = (TextView) view.findViewById(R.id.byline);
            body = (TextView) view.findViewById(R.id.body);
            timestamp = (TextView) view.findViewById(R.id.timestamp);
            icon = (RoundedImageView) view.findViewById(R.id.icon);
            loadMoreLayout = (FrameLayout) view.findViewById(R.id.loadMore);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);

            if (item.getBlogKey().equals(LOAD_MORE)) {
                content.setVisibility(View.GONE);
                textPostLayout.setVisibility(View.GONE);
                loadMoreLayout.setVisibility(View.VISIBLE);

                // The spinner shows whenever a fetch is running, so a rebound LOAD_MORE row keeps
                // the spinner a tap started.
                if (getBlogsTask == null || !getBlogsTask.getStatus().equals(GetBlogsTask.Status.RUNNING)) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // The click handler tells rows apart by this tag.
                view.setTag(LOAD_MORE);
            } else if (item.getBlogKey().equals(UNPUBLISHED)) {
                content.setVisibility(View.GONE);
                textPostLayout.setVisibility(View.VISIBLE);
                loadMoreLayout.setVisibility(View.GONE);

                Organization selectedOrg = getApplicationManager().getSelectedOrg();
                textPostLayout.setBackgroundColor(selectedOrg.getMainColor());

                view.setTag(UNPUBLISHED);
            } else {
                content.setVisibility(View.VISIBLE);
                textPostLayout.setVisibility(View.GONE);
                loadMoreLayout.setVisibility(View.GONE);

                title.setText(item.getBlogTitle());
                title.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());
                byline.setText(item.getAuthorDisplayName());

                String bodyText = item.getBlogTextPreview();

                // A literal "null" counts as missing. INVISIBLE rather than GONE keeps the row
                // height the same.
                if (bodyText == null || bodyText.length() == 0 || bodyText.equals("null")) {
                    body.setVisibility(View.INVISIBLE);
                } else {
                    body.setText(bodyText);
                    body.setVisibility(View.VISIBLE);
                }

                String iconUrl = item.getAuthorPictureUrl();

                if (iconUrl == null || iconUrl.length() <= 0 || iconUrl.equals("null")) {
                    // Cancelling any pending Picasso load stops an earlier load from filling this
                    // recycled view after the default photo is set.
                    Picasso.with(getActivity()).cancelRequest(icon);
                    icon.setImageResource(R.drawable.nophoto);
                } else {
                    // Company logos are shown whole in a square, and people's photos are cropped
                    // into an oval.
                    if (item.isAuthorCompany()) {
                        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        icon.setOval(false);
                    } else {
                        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        icon.setOval(true);
                    }

                    Picasso.with(getActivity()).load(iconUrl).placeholder(R.drawable.nophoto).into(icon);
                }

                DateTimeUtils dtu = DateTimeUtils.getInstance(context);
                String timeDiffStr = "";

                // Any failure, such as a missing creation date, leaves the string empty, and the
                // timestamp text is then not set.
                try {
                    timeDiffStr = dtu.getTimeDiffString(item.getCreatedOn().getMillis(), false);
                } catch (Exception ex) {
                    // Don't log anything here; the date is just not displayed if the string is empty
                }

                if (timeDiffStr.length() > 0) {
                    timestamp.setText(timeDiffStr);
                }

                view.setTag(item.getBlogKey());
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            // Created lazily when the field is null.
            if (filter == null) {
                filter = new BlogFilter();
            }

            return filter;
        }

        private class BlogFilter extends Filter {

            /**
             * Runs on the Filter's worker thread. An entry matches when its toString() contains
             * the lower-cased query.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String filterString = constraint.toString().toLowerCase();

                FilterResults results = new FilterResults();

                // An empty query returns the unfiltered items list itself, not a copy.
                if (filterString == null || filterString.toString().length() <= 0) {
                    synchronized (this) {
                        results.values = items;
                        results.count = items.size();
                    }
                } else {
                    ArrayList<BlogEntry> filteredItems = new ArrayList<BlogEntry>();
                    ArrayList<BlogEntry> tempItems = new ArrayList<BlogEntry>();

                    // items is copied under the filter's lock before scanning, so the loop runs
                    // over a snapshot.
                    synchronized (this) {
                        tempItems.addAll(items);
                    }

                    int count = tempItems.size();
                    BlogEntry item = null;

                    for (int i=0; i<count; i++) {
                        item = tempItems.get(i);
                        if (item.toString().contains(filterString)) {
                            filteredItems.add(item);
                        }
                    }

                    results.count = filteredItems.size();
                    results.values = filteredItems;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filtered = (ArrayList<BlogEntry>) results.values;
                notifyDataSetChanged();
                clear();
                int count = filtered.size();

                for (int i=0; i<count; i++) {
                    add(filtered.get(i));
                }

                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * LOAD_MORE always sorts last and UNPUBLISHED always first. Other entries sort by creation
     * date, newest first, except in MINE with TOPRATED or POPULAR, which sort by rating or view
     * count, highest first. For example, ratings 5 and 2 give Integer(2).compareTo(5) < 0, so the
     * entry rated 5 comes first.
     */
    private class BlogsComparator implements Comparator<BlogEntry> {
        public int compare(BlogEntry blog1, BlogEntry blog2) {
            if (blog1.getBlogKey().equals(LOAD_MORE)) {
                return 1;
            } else if (blog2.getBlogKey().equals(LOAD_MORE)) {
                return -1;
            } else if (blog1.getBlogKey().equals(UNPUBLISHED)) {
                return -1;
            } else if (blog2.getBlogKey().equals(UNPUBLISHED)) {
                return 1;
            } else if (filterType == FilterType.ALL) {
                return blog2.getCreatedOn().compareTo(blog1.getCreatedOn());
            } else {
                // Decide which data nugget to compare on based upon the listType variable
                switch(listType) {
                    case TOPRATED:
                        return Integer.valueOf(blog2.getRatingCount()).compareTo(blog1.getRatingCount());
                    case POPULAR:
                        return Integer.valueOf(blog2.getViewCount()).compareTo(blog1.getViewCount());
                }
            }

            // For ListType.RECENT and any other ListType not defined above
            return blog2.getCreatedOn().compareTo(blog1.getCreatedOn());
        }
    }

    /**
     * Fetches one list in the background and hands it to setUpView. Only one runs at a time, as
     * enforced by getBlogs.
     */
    private class GetBlogsTask extends AsyncTask<GetBlogsTask.Args, Void, NetworkResponse> {
        private Context context;
        private boolean asModal;

        public GetBlogsTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown under the tag "LoadingDialog", which onPostExecute and
            // cancelTasks look up to remove it.
            if (getActivity() != null && this.asModal) {
                LoadingDialog dialog = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                dialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];

            // A community list takes priority and ignores the filter and list type.
            if (communityKey != null) {
                return NetworkManager.getInstance().getBlogEntriesForCommunity(
                        this.context, args.tenantCode, communityKey, args.count
                );
            } else if (filterType == FilterType.MINE) {
                // The user's own entries ignore listType on the server side, and their order is
                // set locally.
                if (showUnpublished) {
                    return NetworkManager.getInstance().getBlogEntries(this.context, args.tenantCode, "unpublished",args.count);
                } else {
                    return NetworkManager.getInstance().getBlogEntries(this.context, args.tenantCode, "my_blogs",args.count);
                }
            } else {
                // Get list type for API call
                switch(listType) {
                    case RECENT:
                        return NetworkManager.getInstance().getBlogEntries(this.context, args.tenantCode, "most_recent", args.count);
                    case TOPRATED:
                        return NetworkManager.getInstance().getBlogEntries(this.context, args.tenantCode, "top_rated", args.count);
                    case POPULAR:
                        return NetworkManager.getInstance().getBlogEntries(this.context, args.tenantCode, "most_read", args.count);
                }
            }

            // Every known list type returns above; anything else is an error
            return new NetworkResponse(false);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            // If the fragment has been detached, the result is dropped and nothing else runs.
            if (getActivity() == null) { return; }

            LoadingDialog dialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");

            // Use commitAllowingStateLoss() to remove the dialog, since the activity
            // may have moved into the background while the call was running.
            if (dialog != null && dialog.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }

            // An invalid-credentials message prompts the user to log in and leaves the current
            // list as it is. Any other failure empties the list through setUpView.
            if (!response.success) {
                if (response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))
                        && getActivity() != null) {
                    // Check for or display a login dialog
                    BaseActivity baseActivity = (BaseActivity) getActivity();
                    baseActivity.promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "GetBlogsTask failed: " + response.message);
                    apiBlogs = null;
                    setUpView();
                }
            } else {
                try {
                    // hasLoaded is set first, or setUpView would return early.
                    hasLoaded = true;
                    apiBlogs = (ArrayList<BlogEntry>) response.data;
                    setUpView();
                } catch (Exception ex) {
                    Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + ex.getMessage());
                    if (ex.getMessage() == null) {
                        ex.printStackTrace();
                    }
                    apiBlogs = null;  // Prevents re-processing of the previous data when reinitializing the adapter
                    setUpView();
                }
            }

            // Stops the pull-to-refresh spinner on every path that gets past the detached-fragment
            // check.
            ptrLayout.setRefreshing(false);  // stop the progress spinner for the PullToRefreshLayout
        }

        /**
         * Tenant code and entry count for one fetch, passed through executeOnExecutor.
         */
        public class Args {
            public String tenantCode;
            public int count;

            public Args(String tenantCode, int count) {
                this.tenantCode = tenantCode;
                this.count = count;
            }
        }
    }

    /**
     * Builds a plain-text preview of at most 200 characters from an entry's full HTML text, only
     * when the entry has no preview yet. It writes the result onto the entry on the UI thread.
     */
    private class SanitizeDescriptionTask extends AsyncTask<Void, Void, String> {
        private BlogEntry blog;

        public SanitizeDescriptionTask(BlogEntry blog) {
            this.blog = blog;
        }

        @Override
        protected String doInBackground(Void... params) {
            String blogText = this.blog.getBlogText();
            String descText = this.blog.getBlogTextPreview();

            // Returning null means there is nothing to change, either because a preview already
            // exists or because the entry has no usable text.
            if (descText != null && descText.length() > 0 && !descText.equals("null")) {
                return null;
            }

            // If there is some description text, sanitize it
            if (blogText != null && blogText.length() > 0 && !blogText.equals("null")) {
                // Whitelist.none() removes every tag and keeps only the text, which Jsoup returns
                // entity-escaped. The replaces turn the common entities back into characters.
                // "&amp;" goes last so that "&amp;lt;" ends up as the literal "&lt;" and not "<".
                // Example: "<p>Hi &amp; bye</p>" becomes "Hi & bye".
                String cleanedDescText = Jsoup.clean(blogText, Whitelist.none())
                        .replace("&nbsp;", " ")
                        .replace("&gt;", ">")
                        .replace("&lt;", "<")
                        .replace("&quot;", "\"")
                        .replace("&amp;", "&")
                        .trim();  // trim is important for string length check below

                // For example, a 350-character cleaned text keeps its first 200 characters.
                if (cleanedDescText.length() > 200) {  // Limit the preview length
                    cleanedDescText = cleanedDescText.substring(0,200);
                }

                return cleanedDescText;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String cleanedDescText) {
            super.onPostExecute(cleanedDescText);
            if (getActivity() == null) { return; }

            // The preview is written only while an adapter exists, and notifying it redraws the
            // row.
            if (cleanedDescText != null) {
                if (adapter != null) {
                    this.blog.setBlogTextPreview(cleanedDescText);
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }
}
