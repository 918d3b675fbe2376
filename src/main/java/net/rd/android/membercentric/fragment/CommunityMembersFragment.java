/*
 * Shows a community's members in pages of PAGE_SIZE, with pull-to-refresh, a tap-to-load-more row
 * and a search filter. getMembers starts one GetMembersTask at a time. That task's onPostExecute
 * stores the page in apiMembers, sets hasLoaded and calls setUpView. setUpView merges the page
 * into listContent, appends a load-more sentinel Person while fewer than memberCount rows are
 * held, and refills MembersAdapter. startRecord and endRecord hold the current page window and are
 * shared by the tap handler, pull-to-refresh, onResume and setUpView. onPause cancels a running
 * load and onResume reissues it.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

public class CommunityMembersFragment extends BaseFragment {
    private String communityKey;
    private String communityName;
    /**
     * Total member count taken from the arguments; setUpView keeps offering the load-more row
     * while listContent holds fewer entries than this.
     */
    private int memberCount = 0;

    private TextView noItems;
    private SwipeRefreshLayout ptrLayout;
    private ListView listView;
    private MembersAdapter adapter;
    /**
     * Rows from the most recent response only; setUpView merges them into listContent. Set to null
     * after a failed or unreadable response.
     */
    private ArrayList<Person> apiMembers;
    /**
     * Every row loaded so far, plus a trailing LOAD_MORE sentinel when more remain; the adapter is
     * refilled from a copy of it.
     */
    private ArrayList<Person> listContent;
    /**
     * Window of the latest page requested. The first load asks for 1 and PAGE_SIZE, and each
     * load-more tap shifts both ends by PAGE_SIZE: 31 to 60, then 61 to 90.
     */
    private int startRecord = 1;
    private int endRecord = PAGE_SIZE;
    /**
     * Search menu item set in onCreateOptionsMenu; setUpView reapplies its query while it is
     * expanded.
     */
    private MenuItem searchActionView = null;

    /**
     * The one load that may be in flight: getMembers and the load-more tap refuse to start another
     * while it is RUNNING, and the adapter shows the load-more spinner from its status.
     */
    private GetMembersTask getMembersTask;
    /**
     * Task that onPause cancelled mid-run, kept so onResume can reissue a load with the same mode
     * flags.
     */
    private GetMembersTask cancelledTask = null;
    /**
     * Shows the empty message when a filter pass keeps no rows, and the list otherwise; used when
     * setUpView reapplies an open search.
     */
    private Filter.FilterListener searchViewFilterListener = null;
    /**
     * When true, setUpView builds a new adapter instead of refilling the current one; it is reset
     * once the adapter is made.
     */
    private boolean reinitAdapter = false;
    /**
     * Set by the first successful load; before that, setUpView only updates the action bar.
     */
    private boolean hasLoaded = false;

    private static final String TAG = "CommMemFrag";
    /**
     * Id of the sentinel Person that stands for the load-more row, and tag of that row's view.
     */
    private static final String LOAD_MORE = "_LOADMORE";
    private static final int PAGE_SIZE = 30;
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    public CommunityMembersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // getArguments() is dereferenced directly, so the fragment needs an arguments bundle. A
        // missing MemberCount reads as 0, and then no load-more row is ever added.
        communityKey = getArguments().getString("CommunityKey");
        communityName = getArguments().getString("CommunityName");
        memberCount = getArguments().getInt("MemberCount");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Organization org = getApplicationManager().getSelectedOrg();
        // Without an activity, a selected organization or a parent container, the fragment shows a
        // blank view and starts no load.
        if (getActivity() == null || org == null || container == null) {
            return new View(getActivity());
        } else {
            View view = inflater.inflate(R.layout.members_activity, container, false);
            ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
            noItems = (TextView) view.findViewById(R.id.membersNoItems);
            listView = (ListView) view.findViewById(R.id.membersListView);

            ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reload everything loaded so far, starting from the first record
                    getMembers(1, endRecord, false, false, true);
                }
            });
            ptrLayout.setColorSchemeColors(org.getMainColor());

            // The list shows noItems by itself when the adapter is empty; setUpView and the filter
            // listener also toggle both views directly.
            listView.setEmptyView(noItems);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (getActivity() == null) {
                        return;
                    }
                    // The tag set in MembersAdapter.getView is either a member id or LOAD_MORE,
                    // and it decides between paging and opening a profile.
                    String clickedId = view.getTag().toString();
                    if (clickedId.equals(LOAD_MORE)) {
                        // The spinner appears at once as feedback, before the check for a load
                        // that is already running.
                        ProgressBar progress = null;
                        try {
                            progress = (ProgressBar)view.findViewById(R.id.progress);
                        }
                        catch (Exception ex) {
                            Log.e(TAG, "Cannot find progress bar view: "+ex.getMessage());
                        }
                        if (progress != null){
                            progress.setVisibility(View.VISIBLE);
                        }
                        // A tap while a load runs leaves the window unchanged, so repeated taps
                        // cannot skip a page.
                        if (getMembersTask != null && getMembersTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                            Log.v(TAG, "Fetch request is already running.");
                            return;
                        }
                        // Add another page of members and reload the adapter
                        startRecord = startRecord + PAGE_SIZE;
                        endRecord = endRecord + PAGE_SIZE;
                        // Note: After this method completes, it will notify the adapter that the data
                        //       changed and update accordingly. This replaces the "Load More"
                        //       view with the PAGE_SIZE items and adds a new "Load More" object to the end
                        //       unless we've reached the limit.
                        getMembers(startRecord, endRecord, false, true, false);
                    }
                    else {
                        // Hides the keyboard, which may still be open from the search view, before
                        // leaving for the profile screen.
                        InputMethodManager imm =
                                (InputMethodManager)getActivity().getSystemService(
                                        Context.INPUT_METHOD_SERVICE
                                );
                        imm.hideSoftInputFromWindow(
                                listView.getWindowToken(),
                                0
                        );
                        // The row's tag is the member id and is passed on as ContactKey.
                        Intent profile = new Intent(getActivity(), UserProfileActivity.class);
                        profile.putExtra(
                                "ContactKey",
                                clickedId
                        );
                        startActivity(profile);
                    }
                }
            });

            searchViewFilterListener = new Filter.FilterListener(){
                @Override
                public void onFilterComplete(int count) {
                    // count is the number of rows the filter kept, the load-more sentinel included
                    // when it matched.
                    if (count == 0) {
                        noItems.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    else
                    {
                        noItems.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                }
            };

            // The first load is modal, so it shows the LoadingDialog. It uses the current window
            // fields, which are 1 and PAGE_SIZE on a fresh fragment.
            getMembers(startRecord, endRecord, true, false, false);
            return view;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts again the load that a pause cancelled.
        if (cancelledTask != null) {
            GetMembersTask task = cancelledTask;
            // Cleared before reissuing so that a later resume does not start the same load again.
            cancelledTask = null;
            // A pull-to-refresh restarts from record 1 to reload everything; any other load
            // retries the same window. Example: a load-more for 31 to 60 that was interrupted asks
            // for 31 to 60 again, with loadMore still set.
            getMembers(task.isPullRefresh ? 1 : startRecord, endRecord, task.asModal, task.isLoadMore, task.isPullRefresh);
        }
    }

    @Override
    public void onPause() {
        // A cancelled AsyncTask never reaches onPostExecute, so no result touches the views after
        // pause. Its loading dialog and refresh spinner are cleared here instead.
        boolean wasRunning = getMembersTask != null
                && getMembersTask.getStatus().equals(AsyncTask.Status.RUNNING);
        // Captured before cancelTasks, which nulls getMembersTask.
        cancelledTask = wasRunning ? getMembersTask : null;
        cancelTasks();
        if (wasRunning && getActivity() != null) {
            LoadingDialog progress = (LoadingDialog) getActivity()
                    .getSupportFragmentManager()
                    .findFragmentByTag("LoadingDialog");
            if (progress != null) {
                // commitAllowingStateLoss keeps the removal from throwing if the activity has
                // already saved its state.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(progress)
                        .commitAllowingStateLoss();
            }
            if (ptrLayout != null) {
                ptrLayout.setRefreshing(false);
            }
        }
        super.onPause();
    }

    @Override
    public void setUpView() {
        // Runs the merge with neither the load-more nor the refresh mode.
        setUpView(false, false);
    }

    /**
     * Merges apiMembers into listContent and refreshes the adapter. With loadMore, the sentinel at
     * the end is replaced by the new page; with ptr, the page replaces everything. It is also
     * called after a failed load with apiMembers null, and then it either rolls back the paging
     * window or shows the empty view.
     */
    private void setUpView(boolean loadMore, boolean ptr) {
        if (getActivity() == null) {
            return;
        }
        ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getString(R.string.CommunityMembersActivityLabel));
        actionBar.setSubtitle(communityName);

        if (!hasLoaded) {
            Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            return;
        }

        // A community key containing EMPTY_GUID is shown as empty whatever the response held.
        if (apiMembers == null || apiMembers.isEmpty()
                || (communityKey != null && communityKey.contains(EMPTY_GUID))) {
            // A failed or empty "Load More" page keeps the rows already shown, and the next tap
            // asks for the same page again.
            if (loadMore && adapter != null && listContent != null && !listContent.isEmpty()) {
                // Example: a failed tap that asked for 31 to 60 returns the window to 1 to 30, so
                // the next tap asks for 31 to 60 again. The sentinel is still the last row, so
                // nothing is removed.
                startRecord = startRecord - PAGE_SIZE;
                endRecord = endRecord - PAGE_SIZE;
                adapter.notifyDataSetChanged();
                return;
            }
            // When there are no rows to keep, the empty message replaces the list.
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        }

        // Append the new results and add the "Load More" object if there are more results.
        if (ptr) {
            if (listContent == null) {
                // A refresh asked for records 1 to endRecord, so the response replaces all rows,
                // the old sentinel included.
                listContent = new ArrayList<>(apiMembers);
            }
            else {
                listContent.clear();
                listContent.addAll(apiMembers);
            }
        }
        else {
            if (listContent == null) {
                listContent = new ArrayList<>(apiMembers);
            }
            else {
                if (loadMore && listContent.size() > 0) {
                    // The last row is the sentinel added by the previous pass; it is dropped so
                    // the new page follows the real rows.
                    listContent.remove(listContent.size()-1);
                }
                listContent.addAll(apiMembers);
            }
        }

        // Example: memberCount is 45. The first page gives 30 rows, 30 < 45, so a sentinel is
        // added, making 31. The next tap removes it and adds 15, giving 45, and no sentinel
        // follows.
        if (listContent.size() < memberCount) {
            listContent.add(new Person(LOAD_MORE, null, null, null, null, null, false));
        }

        // Keep the adapter's items and filtered objects the same for when the main Thread is looking
        // for a different size instead of what's in the adapter.
        if (adapter != null && !reinitAdapter) {
            // items is the unfiltered source that DiscussionFilter searches, so it gets its own
            // copy of the full list, and the displayed rows are then refilled from it.
            adapter.items = (ArrayList<Person>) listContent.clone();
            // Notification is turned off so that clear and addAll do not each redraw; the single
            // notifyDataSetChanged below redraws once and turns notification back on.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(adapter.items);
            adapter.notifyDataSetChanged();
            // An open search is reapplied so the new rows are filtered by the same query instead
            // of the whole list showing.
            if (searchActionView != null) {
                if (MenuItemCompat.isActionViewExpanded(searchActionView)) {
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
                    }
                }
            }
        } else {
            // First time here so set up the adapter
            adapter = new MembersAdapter(getActivity(), R.layout.people_list_item, new ArrayList<>(listContent));
            // Now add the adapter to the list view.
            listView.setAdapter(adapter);
            reinitAdapter = false;
            if (searchActionView != null) {
                if (MenuItemCompat.isActionViewExpanded(searchActionView)) {
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter(searchView.getQuery(), searchViewFilterListener);
                    }
                }
            }
        }
        // The filter listener may toggle these two views again when a filter pass started above
        // completes.
        listView.setVisibility(View.VISIBLE);
        noItems.setVisibility(View.GONE);
    }

    /**
     * Starts a load of the given window unless the fragment is detached or a load is already
     * running; a refused call is dropped without notice. The parameters shadow the fields. modal
     * shows the LoadingDialog, while loadMore and doingPtr travel with the task to setUpView.
     */
    private void getMembers(int startRecord, int endRecord, boolean modal, boolean loadMore, boolean doingPtr) {
        if (getActivity() == null) {
            return;
        }
        if (getMembersTask != null && getMembersTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            return;
        }

        Log.v(TAG, "Loading "+PAGE_SIZE+" members...");
        // A selected organization is required; its tenant code is sent with the request.
        Organization o = getApplicationManager().getSelectedOrg();
        this.getMembersTask = new GetMembersTask(getActivity(), modal, loadMore, doingPtr);
        // Args is an inner class of GetMembersTask, so it is created through the task instance.
        GetMembersTask.Args a = getMembersTask.new Args(o.getTenantCode(), communityKey, startRecord, endRecord);
        // The thread-pool executor lets this load run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        getMembersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, a);
    }

    /**
     * Fetches one window of members off the main thread and hands the result to the fragment's
     * fields and setUpView. The three flags record how the load was started so onResume can
     * restart it the same way.
     */
    private class GetMembersTask extends AsyncTask<GetMembersTask.Args, Void, NetworkResponse> {
        private Context context;
        private boolean asModal = false;
        private boolean isLoadMore = false;
        private boolean isPullRefresh = false;

        public class Args {
            public String tenantCode;
            public String communityKey;
            public int startRecord;
            public int endRecord;

            public Args(String t, String c, int startRecord, int endRecord) {
                super();
                this.tenantCode = t;
                this.communityKey = c;
                this.startRecord = startRecord;
                this.endRecord = endRecord;
            }
        }

        public GetMembersTask(Context context, boolean asModal, boolean loadMore, boolean pullRefresh) {
            this.context = context;
            this.asModal = asModal;
            this.isLoadMore = loadMore;
            this.isPullRefresh = pullRefresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only modal loads show a dialog; onPostExecute and onPause find it again by the
            // LoadingDialog tag.
            if (getActivity() != null && this.asModal) {
                LoadingDialog progress = LoadingDialog.newInstance(getString(
                        R.string.DialogMessageLoading
                ));
                progress.show(
                        (getActivity().getSupportFragmentManager()),
                        "LoadingDialog"
                );
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... arguments) {
            // Only the first argument is read; getMembers always passes exactly one.
            Args a = arguments[0];
            return NetworkManager.getInstance().getCommunityMembers(
                    this.context, a.tenantCode, a.communityKey, a.startRecord, a.endRecord);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            // A detached fragment ignores the result.
            if (getActivity() == null) {
                return;
            }
            LoadingDialog progress = (LoadingDialog) getActivity()
                    .getSupportFragmentManager()
                    .findFragmentByTag("LoadingDialog");
            // The dialog is removed on every result, modal or not, as long as it is still
            // attached.
            if (progress != null && progress.getActivity() != null) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(progress)
                        .commitAllowingStateLoss();
            }
            if (response.success) {
                try {
                    // hasLoaded is set before setUpView so that the merge is not skipped.
                    hasLoaded = true;
                    // data must be an ArrayList; any other type throws ClassCastException, and the
                    // catch below turns that into an empty result.
                    apiMembers = (ArrayList<Person>) response.data;
                    setUpView(this.isLoadMore, this.isPullRefresh);
                }
                catch (Exception e) {
                    Log.e(TAG, "Response was successful, but caught an exception"
                            +" casting it or preparing the view: "+e.getMessage());
                    // Treated like a failed load: setUpView then rolls back a load-more window or
                    // shows the empty view.
                    apiMembers = null;
                    setUpView(this.isLoadMore, this.isPullRefresh);
                }
            }
            else {
                if (!response.success
                        && response.message != null
                        && response.message.equals(
                        getString(R.string.LoginMessageInvalidCredentials)
                ))
                {
                    // An invalid-credentials reply sends the user to log in and does not call
                    // setUpView, so the list and the paging window stay as they are.
                    if (getActivity() != null) ((BaseActivity) getActivity()).promptForLogin(getActivity());
                }
                else {
                    Log.e(TAG, "GetMessagesTask failed: " + response.message);
                    apiMembers = null;
                    setUpView(this.isLoadMore, this.isPullRefresh);
                }
            }
            // The refresh spinner stops on every result that reaches this point.
            ptrLayout.setRefreshing(false);
        }
    }

    /**
     * Shows Person rows and the load-more sentinel. items is the unfiltered list that
     * DiscussionFilter searches, the ArrayAdapter's own contents are what is displayed, and
     * filtered holds the last filter result.
     */
    private class MembersAdapter extends ArrayAdapter<Person> {
        public ArrayList<Person> items;
        public ArrayList<Person> filtered;
        private int resource;
        private Filter filter;
        private static final String TAG = "DiscussionsAdapter";

        public MembersAdapter(Context context, int layoutResourceId, ArrayList<Person> items) {
            super(context, layoutResourceId, items);
            this.resource = layoutResourceId;
            // filtered starts as the list handed to ArrayAdapter. items is a separate copy, so
            // clearing the displayed rows leaves the search source intact.
            this.filtered = items;
            this.items = (ArrayList<Person>) items.clone();

            filter = new DiscussionFilter();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Person discussion = getItem(position);
            View listItem;
            FrameLayout viewHolder;
            // Each row is the inflated layout wrapped in a FrameLayout, and recycled rows are
            // reused as they are. The tag set below is read by the fragment's click listener.
            if (convertView == null) {
                // Need to inflate the view
                viewHolder = new FrameLayout(getContext());
                LayoutInflater inflater =
                        (LayoutInflater) getContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE
                        );
                inflater.inflate(resource, viewHolder, true);
                listItem = viewHolder;
            } else {
                // The view has already been inflated
                viewHolder = (FrameLayout)convertView;
                listItem = convertView;
            }
            LinearLayout outerWrapper = (LinearLayout) viewHolder.findViewById(R.id.peopleItemOuterContainer);
            TextView name = (TextView) viewHolder.findViewById(R.id.name);
            RoundedImageView photo = (RoundedImageView) viewHolder.findViewById(R.id.photo);
            FrameLayout loadMore = (FrameLayout) viewHolder.findViewById(R.id.loadMore);
            ProgressBar progress = (ProgressBar) viewHolder.findViewById(R.id.progress);

            // Both row kinds share one layout: a member shows the person container, and the
            // sentinel shows the load-more frame.
            if (!discussion.getId().equals(LOAD_MORE)) {
                outerWrapper.setVisibility(View.VISIBLE);
                loadMore.setVisibility(View.GONE);

                // The name falls back from the display name to first and last name, skipping empty
                // values and the text null. Example: an empty display name with first Ann and last
                // Lee gives Ann Lee. The getters must not return null, since length() is called on
                // them.
                String nameString = "";
                if (discussion.getDisplayName().length() > 0
                        && !discussion.getDisplayName().equals("null")) {
                    nameString = discussion.getDisplayName();
                }
                else {
                    if (discussion.getFirstName().length() > 0
                            && !discussion.getFirstName().equals("null")) {
                        nameString = discussion.getFirstName();
                    }
                    if (discussion.getLastName().length() > 0
                            && !discussion.getLastName().equals("null")) {
                        if (nameString.length() > 0) {
                            nameString = nameString+" "+discussion.getLastName();
                        }
                        else {
                            nameString = discussion.getLastName();
                        }
                    }
                }
                name.setText(nameString);

                String userPic = discussion.getPhotoUrl();
                if (userPic != null && userPic.length() > 0 && !userPic.equals("null")) {
                    // Company images are shown whole in a square; people get a cropped oval.
                    if (discussion.isCompany()) {
                        photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        photo.setOval(false);
                    } else {
                        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        photo.setOval(true);
                    }
                    Picasso.with(getActivity())
                            .load(userPic)
                            .placeholder(R.drawable.nophoto)
                            .into(photo);
                }
                else {
                    // A recycled row may still be loading an earlier member's image; cancelling
                    // that load keeps it from replacing the placeholder.
                    Picasso.with(getActivity()).cancelRequest(photo);
                    photo.setImageResource(R.drawable.nophoto);
                }
                viewHolder.setTag(discussion.getId());
            }
            else {
                // Display the Load More object
                outerWrapper.setVisibility(View.GONE);
                loadMore.setVisibility(View.VISIBLE);
                // The spinner follows the running task, so the sentinel row keeps showing progress
                // across redraws while a page loads.
                if (getMembersTask != null && getMembersTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    progress.setVisibility(View.VISIBLE);
                }
                else {
                    progress.setVisibility(View.GONE);
                }
                viewHolder.setTag(LOAD_MORE);
            }
            return listItem;
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new DiscussionFilter();
            }
            return filter;
        }

        /**
         * Android's Filter runs performFiltering on a worker thread and publishResults on the main
         * thread.
         */
        private class DiscussionFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint){
                // The query is lowercased, and a row matches when its toString() contains it.
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();

                if (constraint != null && constraint.toString().length() > 0)
                {
                    ArrayList<Person> filteredItems = new ArrayList<Person>();
                    ArrayList<Person> itemsClone = new ArrayList<Person>();

                    // items is copied before the loop so that the loop works on a fixed snapshot.
                    synchronized (this) {
                        itemsClone.addAll(items);
                    }

                    for (int i = 0, l = itemsClone.size(); i < l; i++) {
                        Person ev = itemsClone.get(i);

                        if (ev.toString().contains(constraint)) {
                            filteredItems.add(ev);
                        }
                    }
                    result.count = filteredItems.size();
                    result.values = filteredItems;
                }
                else {
                    // An empty query returns the whole unfiltered list, sentinel included.
                    synchronized(this) {
                        result.values = items;
                        result.count = items.size();
                    }
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The displayed rows are replaced by the result one at a time, then
                // notifyDataSetInvalidated makes the list redraw everything.
                filtered = (ArrayList<Person>)results.values;
                notifyDataSetChanged();
                clear();
                for(int i = 0, l = filtered.size(); i < l; i++) {
                    add(filtered.get(i));
                }
                notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate(
                R.menu.community_members, menu
        );
        try {
            // Kept in a field so setUpView can tell whether a search is open.
            searchActionView = menu.findItem(R.id.search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.MenuItemSearch));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String text) {
                        if (adapter != null && adapter.getFilter() != null) {
                            // Submitting filters without searchViewFilterListener, so the empty
                            // message is not toggled from here; the keyboard is then hidden.
                            adapter.getFilter().filter(text);
                            InputMethodManager imm =
                                    (InputMethodManager) getApplicationManager().getSystemService(
                                            Context.INPUT_METHOD_SERVICE
                                    );
                            imm.hideSoftInputFromWindow(
                                    listView.getWindowToken(),
                                    0
                            );
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String text) {
                        // Typing alone does not filter. Only clearing the text restores the full
                        // list, and returning false leaves the search view's own handling in
                        // place.
                        if (text.length() == 0 && adapter != null && adapter.getFilter() != null) {
                            adapter.getFilter().filter(text);
                        }
                        return false;
                    }
                });
            }
            MenuItemCompat.setOnActionExpandListener(searchActionView, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (adapter != null && adapter.getFilter() != null) {
                        // Closing the search clears the filter so that all loaded rows show again.
                        adapter.getFilter().filter("");
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "Unable to set up search view: "+e.getMessage());
            // A null message leaves the log line without detail, so the stack trace is printed as
            // well.
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void cancelTasks() {
        if (getMembersTask != null) {
            // cancel(true) may interrupt the background request. The field is cleared so
            // getMembers can start a new load.
            getMembersTask.cancel(true);
            getMembersTask = null;
        }
    }
}
