package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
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
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.StringTokenizer;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.DiscussionMessageComposeActivity;
import net.rd.android.membercentric.activity.ThreadDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.DiscussionThread;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.DateTimeUtils;
import net.rd.android.membercentric.util.Tools;

/**
 * One list shows either recent threads or, after a search, matching messages. setUpView uses the
 * message layout whenever apiMessages is non-null, so setting apiMessages to null is what brings
 * the thread list back.
 */
public class DiscussionsFragment extends BaseFragment {
    private static final String TAG = "DiscussionsFragment";
    /**
     * A discussion key containing this value is never listed. setUpView shows the empty view for
     * it in both the message and the thread branch.
     */
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";
    /**
     * Key of the sentinel row appended after a full page. It must match the "_LOADMORE" literal
     * passed to the DiscussionMessage and DiscussionThread constructors in setUpView and the tag
     * the adapters set on that row.
     */
    private static final String LOAD_MORE = "_LOADMORE";

    private FloatingActionButton fabCompose;

    private String discussionKey = null;
    private String rawKey = null;
    private String discussionName = null;

    private static final int PAGE_SIZE = 30;
    /**
     * This is the limit of the request in flight or last made, not the size of the list held.
     * setUpView compares the returned count with it to decide whether to add a load-more row. It
     * starts at one page, 30.
     */
    private int numMessages = PAGE_SIZE;

    private ListAdapter adapter;

    private ListView listView;
    private TextView noItems;

    private MenuItem searchActionView = null;
    private SearchView searchView = null;
    private Filter.FilterListener searchViewFilterListener = null;
    private ArrayList<DiscussionMessage> apiMessages;
    private ArrayList<DiscussionMessage> listContent;
    private ArrayList<DiscussionThread> apiThreads;
    private ArrayList<DiscussionThread> listThreads;

    /**
     * This starts true, so onCreateView goes straight to getThreads. subscribeToDiscussion runs
     * only if this is false when the view is created.
     */
    private boolean isSubbed = true;
    private boolean reinitAdapter = false;
    /**
     * This stays false until the first thread or search response arrives. Until then, setUpView
     * calls from the base class, from a failed community lookup or from demo mode leave the views
     * alone.
     */
    private boolean hasLoaded = false;

    private SwipeRefreshLayout ptrLayout;

    private boolean isCommunityMember = false;

    private Drawable defaultListDivider = null;
    private int defaultListDividerHeight = 0;
    private GetThreadsTask getThreadsTask;
    private SubscribeTask subscribeTask;
    private SearchMessagesTask searchMessagesTask;
    private GetCommunitiesTask getCommunitiesTask;
    private boolean resumeThreads = false;
    private boolean resumeSearch = false;

    public DiscussionsFragment() { }

    /**
     * On create, enable the options menu and read the discussion arguments.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable the options menu.
        setHasOptionsMenu(true);

        // retrieve the discussion key from the arguments.
        rawKey = getArguments().getString("DiscussionKey");
        discussionName = getArguments().getString("DiscussionName");
        isCommunityMember = getArguments().getBoolean("IsCommunityMember");

        // A missing key and the literal "all" both mean every community. discussionKey stays null,
        // rows then show their discussion name, the subtitle reads all communities, and compose
        // receives a null key.
        if(rawKey != null) {
            if (rawKey.equals("all")) {
                discussionKey = null;
            } else {
                discussionKey = rawKey;
            }
        }else{
            discussionKey = null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // make sure we have everything we need.
        Organization org = getApplicationManager().getSelectedOrg();
        // A bare placeholder view is returned and nothing is wired, so the view fields stay null
        // in that case.
        if(getActivity() == null || org == null || container == null) return new View(getActivity());

        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.discussions_activity, container, false);

        // find views
        ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        noItems = (TextView) view.findViewById(R.id.listMessagesNoItems);
        listView = (ListView) view.findViewById(R.id.listMessagesListView);
        fabCompose = (FloatingActionButton) view.findViewById(R.id.fabCompose);

        // set up list view
        listView.setEmptyView(noItems);
        // The default divider is captured once so setUpView can restore it for messages after the
        // thread layout removed it.
        defaultListDivider = listView.getDivider();
        defaultListDividerHeight = listView.getDividerHeight();

        // configure pull to refresh
        ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the whole range already loaded, not just the first page, and
                // skips the modal dialog because the swipe spinner already shows progress.
                getThreads(numMessages, false);
            }
        });
        ptrLayout.setColorSchemeColors(org.getMainColor());

        // configure list view
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // make sure we have everything we need.
                if(getActivity() == null) return;

                // extract the tag information and tokenize it.
                StringTokenizer st = new StringTokenizer(view.getTag().toString(), "|");
                // Row tags are "threadKey|discussionKey". The load-more row's tag is LOAD_MORE
                // alone, so it yields one token and dKey stays empty.
                String mTag = st.nextToken();
                String dKey = "";

                if(st.hasMoreTokens())
                    dKey = st.nextToken();

                // Clicks are resolved through the row tag, never the row position, so the optional
                // sponsorship header does not shift the mapping between rows and data.
                if(mTag.equals(LOAD_MORE)){ // load more threads.
                    // grab a reference to the progress bar.
                    ProgressBar pBar = null;
                    try{
                        pBar = (ProgressBar)view.findViewById(R.id.progress);

                    } catch(Exception ex){
                        Log.e(TAG, "Cannot find progress bar view: " + ex.getMessage());
                    }

                    // The spinner is shown before the running-task check, so it appears even when
                    // the tap is ignored. The adapter's next getView sets it again from the task
                    // state.
                    if(pBar != null) pBar.setVisibility(View.VISIBLE);

                    // exit if we are already fetching data.
                    if (apiMessages != null && searchView != null && searchView.getQuery().length() > 0) {
                        // perform search
                        if (searchMessagesTask != null && searchMessagesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                            // task is already running
                            Log.v(TAG, "Fetch request is already running.");
                        } else {
                            // execute web service to get more matching messages
                            numMessages = apiMessages.size() + PAGE_SIZE;
                            // While a query is present, load more repeats the search with a larger
                            // limit. Here too apiMessages.size() counts the sentinel row, so 30
                            // results give 31 + 30 = 61.
                            performSearch(searchView.getQuery().toString(), apiMessages.size() + PAGE_SIZE);
                        }
                    }else {
                        if (getThreadsTask != null && getThreadsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                            // task is already running
                            Log.v(TAG, "Fetch request is already running.");
                            // A running thread fetch ends the click here. In the search branch a
                            // running search is only logged.
                            return;
                        } else {
                            // execute web service to get recent threads
                            numMessages = apiThreads.size() + PAGE_SIZE;
                            // The whole list is fetched again with a larger limit, and the
                            // response replaces apiThreads. apiThreads.size() already counts the
                            // sentinel row, so 30 threads plus that row request 31 + 30 = 61.
                            getThreads(numMessages, false);
                        }
                    }
                } else {
                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden first so it does not stay over the detail screen
                    // launched next.
                    imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                    // launch activity to show thread details
                    Intent detailActivityIntent = new Intent(getActivity(), ThreadDetailActivity.class);
                    // mTag is the thread key; dKey is empty when the tag had no second part.
                    detailActivityIntent.putExtra("ThreadKey", mTag);
                    detailActivityIntent.putExtra("DiscussionKey", dKey);
                    startActivity(detailActivityIntent);
                }
            }
        });

        // configure the search filter listener
        searchViewFilterListener = new Filter.FilterListener() {
            /**
             * Method called on the UI thread with the number of results
             * found for the current prefix.
             *
             * @param count The number of results
             */
            @Override
            public void onFilterComplete(int count) {
                // The empty view is shown only when the filter found nothing.
                if(count == 0) {
                    noItems.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    noItems.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }

            }
        };

        // set compose button colors
        fabCompose.setColorNormal(org.getHlColor());
        // The pressed state is a darker shade of the organization's highlight color.
        fabCompose.setColorPressed(Tools.getDarkenedColor(org.getHlColor()));

        // hook up click handler.
        fabCompose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent composeMessageActivityIntent = new Intent(getActivity(), DiscussionMessageComposeActivity.class);
                // discussionKey is null in the all-communities view, so compose receives a null
                // key there.
                composeMessageActivityIntent.putExtra("DiscussionKey", discussionKey);
                composeMessageActivityIntent.putExtra("DiscussionName", discussionName);
                startActivity(composeMessageActivityIntent);
            }
        });

        // add sponsorship detail, if appropriate.
        FrameLayout sponsorshipFrame = super.configureSponsorship(inflater, org, discussionKey);
        // This runs before any adapter is set on the list, which matters because on older Android
        // versions addHeaderView throws once an adapter is set.
        if(sponsorshipFrame != null) listView.addHeaderView(sponsorshipFrame);

        // subscribe to the discussion if necessary, otherwise get the threads.
        if (!isSubbed){ subscribeToDiscussion();}
        else {getThreads(numMessages, true);}

        // fire off a request to get my communities to determine which menu items to display
        getCommunities();

        // return layout.
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();

        // refresh the discussions data if requested.
        if(getApplicationManager().isRefreshDiscussionList()) {
            // Only the first page is reloaded. The flag is cleared right after, so each request
            // triggers one reload.
            numMessages = PAGE_SIZE;
            getThreads(numMessages, false);
            getApplicationManager().setRefreshDiscussionList(false);
        }

        // restart a load that was cancelled when the screen paused.
        if (resumeThreads) getThreads(numMessages, false);
        if (resumeSearch) {
            if (searchView != null && searchView.getQuery().length() > 0) performSearch(searchView.getQuery().toString(), numMessages);
            else getThreads(numMessages, false);
        }
        resumeThreads = false;
        resumeSearch = false;

        getCommunities();
        // clear the badge count for this tenant and category label
        cancelNotification(getContext(), 0);
        try {
            // A failure to clear the badge is logged and ignored so resume still completes.
            PreferencesManager.clearBadgeCount(getContext(), getApplicationManager().getSelectedOrg().getTenantCode(), "Discussion");
        }catch(Exception ex){
            Log.e(TAG, "Failed to clear badge count: " + ex.getMessage());
        }
    }

    @Override
    public void onPause(){
        // Only the thread and search tasks are cancelled. Subscribe and community tasks may still
        // finish, and they check getActivity() before touching views.
        cancelTasks();
        // Any refresh request still pending is discarded when the screen pauses.
        getApplicationManager().setRefreshDiscussionList(false);
        super.onPause();
    }

    @Override
    public void setUpView(){
        // make sure we have everything we need.
        if(getActivity() == null) return;
        Log.d(TAG, "setUpView()");
        // fire off a request to get my communities to determine which menu items to display
        getCommunities();

        // set up action bar.
        ActionBar ab = ((BaseActivity)getActivity()).getSupportActionBar();
        ab.setTitle(getString(R.string.DiscussionsActivityLabel));
        // A null key means all communities, so the generic subtitle is used instead of a name.
        String subtitle = discussionKey == null ? getString(R.string.DiscussionsHeaderAllCommunities) : discussionName;
        ab.setSubtitle(subtitle);

        // if we are in demo mode, use the sample data.
        if(getApplicationManager().getUseFakeData()) apiMessages = Tools.createFakeDiscussions();

        // don't do anything else unless we have loaded data
        if(!hasLoaded) {
            // Demo data assigned above is also held back until a response sets hasLoaded.
            Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            return;
        }

        // A non-null apiMessages means search results, or demo data, are on screen. A key
        // containing EMPTY_GUID sends this case to the thread branch, which then shows the empty
        // view.
        if (apiMessages != null && !(discussionKey != null && discussionKey.contains(EMPTY_GUID))) {
            // this is a list of messages.
            if(apiMessages.isEmpty()){
                noItems.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                if(searchView != null) searchView.clearFocus();
            }else{
                // A result exactly as long as the requested limit may have more behind it, so the
                // sentinel row is appended. With a limit of 30, 30 messages give 31 rows and 29
                // messages give no extra row. The row is added to apiMessages itself, so later
                // size() calls count it.
                if(apiMessages.size() == numMessages) apiMessages.add(new DiscussionMessage("_LOADMORE", null, null, null, null, null, null, null, null, null, null, null, null, false, false, false, null));
                if(listContent == null) {
                    // The adapter is built on listContent itself, so clearing and refilling it
                    // later changes the rows it shows.
                    listContent = new ArrayList<>(apiMessages);
                }else{
                    listContent.clear();
                    listContent.addAll(apiMessages);
                }

                // set up the adapter
                if (adapter == null || adapter instanceof ThreadsAdapter || reinitAdapter){
                    adapter = new DiscussionsAdapter(getActivity(), R.layout.discussions_list_item, listContent,
                            getApplicationManager().getSelectedOrg(), discussionKey == null);
                    listView.setAdapter(adapter);
                } else {
                    ((DiscussionsAdapter) adapter).items = (ArrayList) listContent.clone();
                    ((DiscussionsAdapter)adapter).notifyDataSetChanged();
                }

                // Messages use the list's default divider.
                listView.setDivider(defaultListDivider);
                listView.setDividerHeight(defaultListDividerHeight);
                listView.setVisibility(View.VISIBLE);
                noItems.setVisibility(View.GONE);
            }
        } else {
            // this is a list of threads.
            if(apiThreads != null && !apiThreads.isEmpty() && !(discussionKey != null && discussionKey.contains(EMPTY_GUID))){
                // Same rule as for messages. With a limit of 30, 30 threads become 31 rows, the
                // last being the load-more row. The row goes into apiThreads, so its size()
                // includes it from here on.
                if(apiThreads.size() == numMessages) apiThreads.add(new DiscussionThread("_LOADMORE", null, null, null, 0, null, null, null, false));
                if(listThreads == null) {
                    listThreads = new ArrayList<>(apiThreads);
                }else{
                    listThreads.clear();
                    listThreads.addAll(apiThreads);
                }

                // set up the adapter
                if (adapter == null || adapter instanceof DiscussionsAdapter || reinitAdapter){
                    // Mirror of the message branch: a message adapter is replaced when switching
                    // back to threads.
                    adapter = new ThreadsAdapter(getActivity(), R.layout.discussions_thread_item, listThreads,
                            getApplicationManager().getSelectedOrg(), discussionKey == null);
                    listView.setAdapter(adapter);
                } else {
                    ((ThreadsAdapter) adapter).items = (ArrayList) listThreads.clone();
                    ((ThreadsAdapter)adapter).notifyDataSetChanged();    // notify the data set changed.
                }

                // Thread rows are shown without a divider; the message branch restores the saved
                // one.
                listView.setDivider(null);
                listView.setDividerHeight(0);
                listView.setVisibility(View.VISIBLE);
                noItems.setVisibility(View.GONE);
            } else{
                // Null, empty or excluded thread results all show the empty view.
                noItems.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fires off a task to retrieve recent threads.
     */
    private void getThreads(int maxToRetrieve, boolean asModal){
        // make sure we have everything we need.
        if(getActivity() == null) return;
        Log.d(TAG, "getThreads()");

        // exit if we are already fetching data.
        if (getThreadsTask != null && getThreadsTask.getStatus().equals(AsyncTask.Status.RUNNING))
            return;

        // get the selected organization.
        Organization org = getApplicationManager().getSelectedOrg();

        // execute web service to get recent threads
        getThreadsTask = new GetThreadsTask(getActivity(), asModal);
        // Args is an inner class of the task, so it is created through the task instance.
        GetThreadsTask.Args args = getThreadsTask.new Args(org.getTenantCode(), discussionKey, maxToRetrieve);
        // The thread pool executor lets this run alongside the community and search tasks instead
        // of queueing behind them on AsyncTask's serial default executor.
        getThreadsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Fires off a task to search for discussion messages.
     * @param searchTerms The search term on which to search.
     */
    private void performSearch(String searchTerms, int maxToRetrieve){
        // get the selected organization.
        Organization org = getApplicationManager().getSelectedOrg();

        // execute web service to get matching messages
        searchMessagesTask = new SearchMessagesTask(getActivity(), true);
        // There is no in-flight check here. Both callers check searchMessagesTask themselves
        // before calling.
        SearchMessagesTask.Args args = searchMessagesTask.new Args(org.getTenantCode(), discussionKey, searchTerms, maxToRetrieve);
        searchMessagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Subscribes to the specified discussion.
     */
    private void subscribeToDiscussion(){
        // No key, an empty key or the literal "null" means there is no single discussion to
        // subscribe to.
        if(getActivity() == null || discussionKey == null || discussionKey.length() == 0 || discussionKey.equals("null")) return;

        // A second request while one is running is dropped.
        if(subscribeTask == null || !subscribeTask.getStatus().equals(AsyncTask.Status.RUNNING)){
            Organization org = getApplicationManager().getSelectedOrg();
            subscribeTask = new SubscribeTask(getActivity());
            SubscribeTask.Args args = subscribeTask.new Args(org.getTenantCode(), discussionKey);
            subscribeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    /**
     * Gets a list of communities to which the user belongs and sets up the menu items accordingly.
     */
    private void getCommunities(){
        if(getActivity() == null) return;

        // exit if we are already fetching data.
        if (getCommunitiesTask != null && getCommunitiesTask.getStatus().equals(AsyncTask.Status.RUNNING))
            return;

        Organization org = getApplicationManager().getSelectedOrg();
        getCommunitiesTask = new GetCommunitiesTask(getActivity());
        GetCommunitiesTask.Args args = getCommunitiesTask.new Args(org.getTenantCode());
        getCommunitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.discussions_list, menu);

        // fire off a request to get my communities to determine which menu items to display
        getCommunities();
        try {
            // init search controls
            searchActionView = menu.findItem(R.id.search);
            // This is null when the menu item has no action view. The query listener is then
            // skipped, but the collapse listener is still attached.
            searchView = (SearchView)MenuItemCompat.getActionView(searchActionView);
            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.MenuItemSearch));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // execute web service to get matching messages.
                        if (searchMessagesTask == null || !searchMessagesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                            if(searchView != null) searchView.clearFocus();

                            // A new query starts again from one page, and load more grows the
                            // limit from there.
                            numMessages = PAGE_SIZE;
                            performSearch(query, numMessages);

                        }
                        // The keyboard is hidden even when the submit was ignored because a search
                        // was running. Returning true tells SearchView the submit was handled.
                        InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Typing does nothing by itself; a search runs only on submit.
                        return true;
                    }
                });
            }

            // respond to expanding/collapsing action items
            MenuItemCompat.setOnActionExpandListener(searchActionView,new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    // Dropping the search results makes setUpView fall back to the threads already
                    // held in apiThreads, with no network call.
                    apiMessages = null;
                    numMessages = PAGE_SIZE;
                    setUpView();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    return true;
                }
            });
        }catch(Exception ex){
            Log.e("DiscussionsFragment", "Unable to set up search view: " + ex.getMessage());
            // An exception without a message would leave an empty log line, so its stack trace is
            // printed too.
            if(ex.getMessage() == null) ex.printStackTrace();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the visibility of the compose button based on the users communityList data
     * and whether we are filtering by discussion.
     */
    private void setUpMenu(String communityList){
        // The compose button shows only when communityList is longer than two characters, and only
        // in the all-communities view or in a discussion the user belongs to. A two-character
        // string hides it in every view.
        if(communityList.length() > 2 && (discussionKey == null || isCommunityMember))
            fabCompose.setVisibility(View.VISIBLE);
        else
            fabCompose.setVisibility(View.GONE);
    }

    /**
     * Cancels any running tasks.
     */
    protected void cancelTasks(){
        Log.d(TAG, "cancelTasks()");
        // cancel(true) interrupts the background call, and a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so no view update follows.
        if(getThreadsTask != null){
            if(getThreadsTask.getStatus().equals(AsyncTask.Status.RUNNING)) resumeThreads = true;
            getThreadsTask.cancel(true);
            getThreadsTask = null;
        }
        if(searchMessagesTask != null){
            if(searchMessagesTask.getStatus().equals(AsyncTask.Status.RUNNING)) resumeSearch = true;
            searchMessagesTask.cancel(true);
            searchMessagesTask = null;
        }
    }

    /*=================================================================================================================
    * ASYNC WEB CALLS
     ================================================================================================================*/

    /**
     * Encapsulates a background task to retrieve recent threads.
     */
    private class GetThreadsTask extends AsyncTask<GetThreadsTask.Args, Void, NetworkResponse> {
        private Context context;
        private boolean asModal;

        public GetThreadsTask(Context context, boolean asModal){
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            Log.d(TAG, "onPreExecute()");
            // show loading modal
            if (DiscussionsFragment.this.getActivity() != null && asModal) {
                // Only the initial load is modal. Refresh and load more rely on the swipe or row
                // spinner.
                LoadingDialog loading = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                loading.show(getFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Log.d(TAG, "doInBackground()");
            Args args = params[0];
            return NetworkManager.getInstance().getRecentThreads(context, args.tenantCode, args.discussionKey, args.maxToRetrieve);
        }

        @Override
        protected void onCancelled(NetworkResponse networkResponse){
            Log.d(TAG, "onCancelled(networkResponse)"); super.onCancelled(networkResponse);
        }

        @Override
        protected void onCancelled(){
            Log.d(TAG, "onCancelled()");
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse){
            super.onPostExecute(networkResponse);
            Log.d(TAG, "onPostExecute()");
            // make sure we have everything we need.
            if(DiscussionsFragment.this.getActivity() == null) return;

            // dismiss loading modal.
            android.support.v4.app.FragmentManager fm = DiscussionsFragment.this.getFragmentManager();
            // The dialog is found by the tag it was shown with. It is removed with state loss
            // allowed because the response can arrive after the activity saved its state, when a
            // normal commit would throw.
            LoadingDialog lf = (LoadingDialog) fm.findFragmentByTag("LoadingDialog");
            if (lf != null && lf.getActivity() != null)
                getFragmentManager().beginTransaction().remove(lf).commitAllowingStateLoss();

            // The flag is raised before setUpView so the view is actually built. A cast or view
            // error is treated like a failed call and leads to the empty view.
            if(networkResponse.success){                    // api call was successful.
                try{
                    hasLoaded = true;
                    apiThreads = (ArrayList<DiscussionThread>)networkResponse.data;
                    setUpView();
                } catch(Exception ex){
                    Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + ex.getMessage());
                    apiThreads = null;
                    setUpView();
                }
            } else if(!networkResponse.success && networkResponse.message != null && networkResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null){
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            }else {                  // api call failed.
                // Any failure other than invalid credentials empties the list. The
                // invalid-credentials case keeps the current list and prompts for login instead.
                Log.e(TAG, "GetRecentThreads failed: " + networkResponse.message);
                apiThreads = null;
                setUpView();
            }
            // This is reached for every outcome except a detached fragment, so the swipe spinner
            // stops after success, failure or a login prompt.
            ptrLayout.setRefreshing(false);
        }

        public class Args{
            public String tenantCode;
            public String discussionKey;
            public int maxToRetrieve;

            public Args(String tenantCode, String discussionKey, int maxToRetrieve){
                this.tenantCode = tenantCode;
                this.discussionKey = discussionKey;
                this.maxToRetrieve = maxToRetrieve;
            }
        }
    }

    /**
     * Encapsulates a background task to search for messages based on the provided search terms.
     */
    private class SearchMessagesTask extends AsyncTask<SearchMessagesTask.Args, Void, NetworkResponse> {
        private Context context;
        private boolean asModal;

        public SearchMessagesTask(Context context, boolean asModal){
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // show loading modal
            if (DiscussionsFragment.this.getActivity() != null && asModal) {
                LoadingDialog loading = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                // Searches are always modal, since performSearch passes true.
                loading.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().searchDiscussionMessages(context, args.tenantCode, args.discussionKey, args.searchTerms, args.maxToRetrieve);
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse){
            super.onPostExecute(networkResponse);

            // make sure we have everything we need.
            if(DiscussionsFragment.this.getActivity() == null) return;

            // dismiss loading modal.
            android.support.v4.app.FragmentManager fm = DiscussionsFragment.this.getActivity().getSupportFragmentManager();
            LoadingDialog lf = (LoadingDialog) fm.findFragmentByTag("LoadingDialog");
            if (lf != null && lf.getActivity() != null)
                getActivity().getSupportFragmentManager().beginTransaction().remove(lf).commitAllowingStateLoss();

            if(networkResponse.success){                    // api call was successful.
                try{
                    hasLoaded = true;
                    // Search results take over the list: a non-null apiMessages switches setUpView
                    // to the message layout.
                    apiMessages = (ArrayList)networkResponse.data;
                    setUpView();
                } catch(Exception ex){
                    Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + ex.getMessage());
                    apiMessages = null;
                    setUpView();
                }
            } else if(!networkResponse.success && networkResponse.message != null && networkResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null){
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            }else {                  // api call failed.
                Log.e(TAG, "SearchMessagesTask failed: " + networkResponse.message);
                apiMessages = null;
                setUpView();
            }
            ptrLayout.setRefreshing(false);
        }

        public class Args{
            public String tenantCode;
            public String discussionKey;
            public String searchTerms;
            public int maxToRetrieve;

            public Args(String tenantCode, String discussionKey, String searchTerms, int maxToRetrieve){
                this.tenantCode = tenantCode;
                this.discussionKey = discussionKey;
                this.searchTerms = searchTerms;
                this.maxToRetrieve = maxToRetrieve;
            }
        }
    }

    /**
     * Encapsulates a background task to subscribe to the specified discussion.
     */
    public class SubscribeTask extends AsyncTask<SubscribeTask.Args, Void, NetworkResponse> {
        private Context context;

        public SubscribeTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // show loading modal
            if (getActivity() != null) {
                LoadingDialog loading = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                loading.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().subscribeToDiscussion(context, args.tenantCode, args.discussionKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse){
            super.onPostExecute(networkResponse);

            // make sure we have everything we need.
            if(getActivity() == null) return;

            if(networkResponse.success){                    // api call was successful.
                // isSubbed changes only on success. Threads are fetched afterwards in every case,
                // even after a failed subscribe or a login prompt.
                isSubbed = true;
                Log.d(TAG, "Subscribed to discussion successfully.");
            } else if(!networkResponse.success && networkResponse.message != null && networkResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials))){
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            }else {                  // api call failed.
                Log.e(TAG, "SubscribeTask failed: " + networkResponse.message);
            }
            // now get the threads
            getThreads(numMessages, false);
        }

        protected class Args{
            public String tenantCode;
            public String discussionKey;

            public Args(String tenantCode, String discussionKey){
                this.tenantCode = tenantCode;
                this.discussionKey = discussionKey;
            }
        }
    }

    /**
     * Encapsulates a background task to retrieve the communities the user belongs to.
     */
    public class GetCommunitiesTask extends AsyncTask<GetCommunitiesTask.Args, Void, NetworkResponse> {
        private Context context;
        private String raw;

        public GetCommunitiesTask(Context context){
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().getMyCommunities(context, args.tenantCode);
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse){
            super.onPostExecute(networkResponse);
            // make sure we have everything we need.
            if(DiscussionsFragment.this.getActivity() == null) return;

            if(networkResponse.success){                    // api call was successful.
                // setUpMenu only measures the length of this raw string.
                raw = networkResponse.data.toString();
                setUpMenu(raw);
            } else if(!networkResponse.success && networkResponse.message != null && networkResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials))){
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            }else {                  // api call failed.
                Log.e(TAG, "GetCommunitiesTask failed: " + networkResponse.message);
                // A failed lookup leaves the compose button as it was and only redraws the list.
                setUpView();
            }
            ptrLayout.setRefreshing(false);
        }

        protected class Args{
            public String tenantCode;

            public Args(String tenantCode){
                this.tenantCode = tenantCode;
            }
        }
    }

    /*=================================================================================================================
    * ADAPTERS
     ================================================================================================================*/

    /**
     * Adapts DiscussionMessage objects into rows in a ListView.
     */
    private class DiscussionsAdapter extends ArrayAdapter<DiscussionMessage> {
        private static final String TAG = "DiscussionsAdapter";
        public ArrayList<DiscussionMessage> filtered;
        public ArrayList<DiscussionMessage> items;
        private Filter filter;
        private Context context;
        private Organization org;
        private int resource;
        private boolean showDiscussionName;

        /**
         * Constructor
         *
         * @param context        The current context.
         * @param resource       The resource ID for a layout file containing a TextView to use when
         *                       instantiating views.
         * @param objects        A list containing a list of messages to populate this adapter.
         * @param org       The selected organization.
         */
        public DiscussionsAdapter(Context context, int resource, ArrayList<DiscussionMessage> objects, Organization org, boolean showDiscussionName) {
            super(context, resource, objects);
            this.context = context;
            this.resource = resource;
            this.org = org;
            this.showDiscussionName = showDiscussionName;
            this.filtered = objects;
            // filtered is the very list the ArrayAdapter displays, the shared listContent. items
            // is a snapshot the filter reads, so a filter can narrow the rows and a later empty
            // filter can restore them.
            this.items = (ArrayList<DiscussionMessage>) this.filtered.clone();
            this.filter = new DiscussionFilter();
        }

        /**
         * Return a view for a message in the conversation list.
         *
         * @param position    The position of the item within the adapter's data set of the item whose view
         *                    we want.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view
         *                    is non-null and of an appropriate type before using. If it is not possible to convert
         *                    this view to display the correct data, this method can create a new view.
         * @param parent      The parent that this view will eventually be attached to
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DiscussionMessage message = getItem(position);
            FrameLayout rowView;

            if (convertView == null) {                  //create a new view
                rowView = new FrameLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater listItem = (LayoutInflater) getContext().getSystemService(inflater);
                listItem.inflate(resource, rowView, true);

            } else {                                    //recycle an existing view
                // Recycled rows are FrameLayouts built by this method. Both branches below reset
                // visibility and tag, so a recycled load-more row does not keep its hidden
                // content.
                rowView = (FrameLayout) convertView;
            }

            // get a reference to the linear layout and text views.
            LinearLayout ll = ((LinearLayout) rowView.findViewById(R.id.listMessageItemLinearLayout));
            TextView tvTitle = (TextView) rowView.findViewById(R.id.listMessageItemTitle);
            TextView tvByline = (TextView) rowView.findViewById(R.id.listMessageItemByline);
            TextView tvDescription = (TextView) rowView.findViewById(R.id.listMessageItemBody);
            TextView tvTimestamp = (TextView) rowView.findViewById(R.id.listMessageItemTimestamp);
            TextView tvCommunityName = (TextView) rowView.findViewById(R.id.listMessageItemListName);
            RoundedImageView ivIcon = (RoundedImageView) rowView.findViewById(R.id.listMessageItemIcon);
            FrameLayout rlLoadMore = (FrameLayout) rowView.findViewById(R.id.loadMore);
            ProgressBar pbLoadMore = (ProgressBar) rowView.findViewById(R.id.progress);

            // The sentinel row reuses the item layout, hiding the message part and showing the
            // load-more frame.
            if (!message.getDiscussionPostKey().equals(LOAD_MORE)) {
                ll.setVisibility(View.VISIBLE);
                rlLoadMore.setVisibility(View.GONE);
                // make the title the subject.
                tvTitle.setText(message.getSubject());
                tvTitle.setTextColor(org.getMainColor());

                // set the byline to be the user's name.
                tvByline.setText(message.getAuthorName());

                // show the body preview converted from HTML.
                tvDescription.setText(Tools.convertHtml(message.getBodyPreview()));

                // if we passed null for community key, add the name of the community to the view.
                if (showDiscussionName) {
                    tvCommunityName.setText(message.getDiscussionName());
                    tvCommunityName.setVisibility(View.VISIBLE);
                } else {
                    tvCommunityName.setVisibility(View.GONE);
                }

                // set the image.
                String iconUrl = message.getAuthorPictureUrl();
                // The literal "null" is treated as no picture, like a null or empty URL.
                if (iconUrl != null && iconUrl.length() > 0 && !iconUrl.equals("null")) {
                    // set image scale type depending on whether the author is a company or not
                    if (message.isAuthorCompany()) {
                        // Company pictures are fitted whole in a square; people's pictures are
                        // cropped to a circle.
                        ivIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        ivIcon.setOval(false);
                    } else {
                        ivIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        ivIcon.setOval(true);
                    }
                    // load and set image
                    Picasso.with(getActivity()).load(iconUrl).placeholder(R.drawable.nophoto).into(ivIcon);
                } else {
                    Picasso.with(getActivity()).cancelRequest(ivIcon);
                    ivIcon.setImageResource(R.drawable.nophoto);
                }

                // set the timestamp
                String timestamp = "";
                DateTimeUtils dtUtils = DateTimeUtils.getInstance(context);
                // A missing or unreadable date leaves timestamp empty, and the timestamp text is
                // then not set.
                try {
                    timestamp = dtUtils.getTimeDiffString(message.getDatePosted().getMillis(), false);
                } catch (Exception ex) {
                    // don't do anything
                }
                if (timestamp.length() > 0) tvTimestamp.setText(timestamp);

                // set the unique thread and discussion keys as a tag on the view
                rowView.setTag(message.getThreadKey() + "|" + message.getDiscussionKey());
            } else {
                ll.setVisibility(View.GONE);
                rlLoadMore.setVisibility(View.VISIBLE);
                // The load-more spinner follows the search task here. The thread adapter uses the
                // thread fetch instead.
                if (searchMessagesTask != null && searchMessagesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    pbLoadMore.setVisibility(View.VISIBLE);
                } else {
                    pbLoadMore.setVisibility(View.GONE);
                }
                rowView.setTag(LOAD_MORE);
            }

            return rowView;
        }

        public Filter getFilter() {
            if (filter == null) filter = new DiscussionFilter();
            return filter;
        }

        /**
         * Provides custom filtering for this list.
         */
        private class DiscussionFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                constraint = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                // An empty constraint returns the whole snapshot.
                if (constraint == null || constraint.toString().length() == 0) {
                    synchronized (this) {
                        results.values = items;
                        results.count = items.size();
                    }
                } else {
                    ArrayList<DiscussionMessage> nItems = new ArrayList<>();
                    ArrayList<DiscussionMessage> cloned = new ArrayList<>();
                    // The snapshot is copied under the lock and then scanned outside it.
                    synchronized (this) { cloned.addAll(items); }
                    int count = cloned.size();

                    for(int i= 0; i<count; i++){
                        DiscussionMessage message = cloned.get(i);
                        // The load-more row always passes the filter, so paging stays reachable in
                        // a filtered list.
                        if(message.toString().contains(constraint) || message.getDiscussionPostKey().equals(LOAD_MORE)) nItems.add(message);
                    }
                    results.count = nItems.size();
                    results.values = nItems;
                }
                return results;
            }
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filtered = (ArrayList<DiscussionMessage>) results.values;

                // The adapter's backing list is emptied and refilled from the results, so it holds
                // only the matching rows afterwards. items still keeps the full set for the next
                // filter.
                notifyDataSetChanged();
                clear();

                int count = filtered.size();
                for(int i = 0; i<count; i++){
                    add(filtered.get(i));
                }
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Adapts DiscussionThread objects into rows in a ListView.
     */
    private class ThreadsAdapter extends ArrayAdapter<DiscussionThread> {
        private static final String TAG = "ThreadsAdapter";
        public ArrayList<DiscussionThread> filtered;
        public ArrayList<DiscussionThread> items;
        private Filter filter;
        private Context context;
        private Organization org;
        private int resource;
        private boolean showDiscussionName;

        /**
         * Constructor
         *
         * @param context        The current context.
         * @param resource       The resource ID for a layout file containing a TextView to use when
         *                       instantiating views.
         * @param objects        A list containing a list of threads to populate this adapter.
         * @param org       The selected organization.
         */
        public ThreadsAdapter(Context context, int resource, ArrayList<DiscussionThread> objects, Organization org, boolean isCommunityView) {
            super(context, resource, objects);
            this.context = context;
            this.resource = resource;
            this.org = org;
            this.filtered = objects;
            this.items = (ArrayList<DiscussionThread>) this.filtered.clone();
            this.filter = new DiscussionFilter();
            // isCommunityView is true in the all-communities view, with a null discussionKey,
            // where each row shows its community name.
            this.showDiscussionName = isCommunityView;
        }

        /**
         * Return a view for a thread in the list.
         *
         * @param position    The position of the item within the adapter's data set of the item whose view
         *                    we want.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view
         *                    is non-null and of an appropriate type before using. If it is not possible to convert
         *                    this view to display the correct data, this method can create a new view.
         * @param parent      The parent that this view will eventually be attached to
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DiscussionThread thread = getItem(position);
            FrameLayout rowView;

            if (convertView == null) {                  //create a new view
                rowView = new FrameLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater listItem = (LayoutInflater) getContext().getSystemService(inflater);
                listItem.inflate(resource, rowView, true);

            } else {                                    //recycle an existing view
                rowView = (FrameLayout) convertView;
            }

            // get a reference to the linear layout and text views.
            LinearLayout ll = ((LinearLayout) rowView.findViewById(R.id.listThreadItemLinearLayout));
            TextView tvTitle = (TextView) rowView.findViewById(R.id.listThreadItemTitle);
            TextView tvCommunityName = (TextView) rowView.findViewById(R.id.listThreadItemCommunityName);
            TextView tvByline = (TextView) rowView.findViewById(R.id.listThreadItemByline);
            TextView tvTimestamp = (TextView) rowView.findViewById(R.id.listThreadItemTimestamp);
            TextView tvAuthorName = (TextView) rowView.findViewById(R.id.listThreadItemAuthorName);
            RoundedImageView ivLastPostAuthorPhoto = (RoundedImageView) rowView.findViewById(R.id.listThreadItemIcon);
            FrameLayout rlLoadMore = (FrameLayout) rowView.findViewById(R.id.loadMore);
            ProgressBar pbLoadMore = (ProgressBar) rowView.findViewById(R.id.progress);

            if (!thread.getThreadKey().equals(LOAD_MORE)) {
                ll.setVisibility(View.VISIBLE);
                rlLoadMore.setVisibility(View.GONE);
                // make the title the subject.
                tvTitle.setText(thread.getSubject());
                tvTitle.setTextColor(org.getMainColor());

                // if we passed null for community key, add the name of the community to the view.
                if (showDiscussionName) {
                    tvCommunityName.setText(thread.getCommunityName());
                    tvCommunityName.setVisibility(View.VISIBLE);
                }else{
                    tvCommunityName.setVisibility(View.GONE);
                }

                // set the byline to be the reply count.
                Integer replyCount = thread.getMessageCount() - 1;
                // Message count includes the opening post. For example, 3 messages read "2
                // replies", 2 read "1 reply" and 1 reads "0 replies".
                String replyText = replyCount == 1 ? "1 reply" : replyCount.toString() + " replies";
                tvByline.setText(replyText);

                // set the last post author's name.
                tvAuthorName.setText(thread.getLastPostAuthorName());

                // set the image.
                String iconUrl = thread.getLastPostAuthorPictureUrl();
                if (iconUrl != null && iconUrl.length() > 0 && !iconUrl.equals("null")) {
                    // set image scale type depending on whether the author is a company or not
                    if (thread.getIsAuthorCompany()) {
                        ivLastPostAuthorPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        ivLastPostAuthorPhoto.setOval(false);
                    } else {
                        ivLastPostAuthorPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        ivLastPostAuthorPhoto.setOval(true);
                    }
                    // load and set image
                    Picasso.with(getActivity()).load(iconUrl).placeholder(R.drawable.nophoto).into(ivLastPostAuthorPhoto);
                } else {
                    Picasso.with(getActivity()).cancelRequest(ivLastPostAuthorPhoto);
                    ivLastPostAuthorPhoto.setImageResource(R.drawable.nophoto);
                }

                // set the timestamp
                String timestamp = "";
                DateTimeUtils dtUtils = DateTimeUtils.getInstance(context);
                try {
                    timestamp = dtUtils.getTimeDiffString(thread.getLastPostDate().getMillis(), false);
                } catch (Exception ex) {
                    // don't do anything
                }
                if (timestamp.length() > 0) tvTimestamp.setText(timestamp);

                // set the unique thread and discussion keys as a tag on the view
                rowView.setTag(thread.getThreadKey() + "|" + thread.getDiscussionKey());
            } else {
                ll.setVisibility(View.GONE);
                rlLoadMore.setVisibility(View.VISIBLE);
                // The load-more spinner is visible only while a thread fetch is running.
                if (getThreadsTask != null && getThreadsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    pbLoadMore.setVisibility(View.VISIBLE);
                } else {
                    pbLoadMore.setVisibility(View.GONE);
                }
                rowView.setTag(LOAD_MORE);
            }

            return rowView;
        }

        public Filter getFilter() {
            if (filter == null) filter = new DiscussionFilter();
            return filter;
        }

        /**
         * Provides custom filtering for this list.
         */
        private class DiscussionFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                constraint = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                if (constraint == null || constraint.toString().length() == 0) {
                    synchronized (this) {
                        results.values = items;
                        results.count = items.size();
                    }
                } else {
                    ArrayList<DiscussionThread> nItems = new ArrayList<>();
                    ArrayList<DiscussionThread> cloned = new ArrayList<>();
                    synchronized (this) { cloned.addAll(items); }
                    int count = cloned.size();

                    for(int i= 0; i<count; i++){
                        DiscussionThread thread = cloned.get(i);
                        // Threads are matched on their subject only, against the lowercased
                        // constraint.
                        if(thread.getSubject().contains(constraint) || thread.getThreadKey().equals(LOAD_MORE)) nItems.add(thread);
                    }
                    results.count = nItems.size();
                    results.values = nItems;
                }
                return results;
            }
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filtered = (ArrayList<DiscussionThread>) results.values;

                notifyDataSetChanged();
                clear();

                int count = filtered.size();
                for(int i = 0; i<count; i++){
                    add(filtered.get(i));
                }
                notifyDataSetInvalidated();
            }
        }
    }
}
