/*
 * Shows one library's documents as a list that is built by hand, with a header, a link to the
 * library's community, a search filter and a load-more row. Every fetch, whether first load,
 * pull-to-refresh, resume or load more, goes through getDocuments. getDocuments starts one
 * GetDocumentsTask at a time. Its onPostExecute stores the response in apiDocuments, sets
 * hasLoaded and calls setUpView, which copies the data into listContent and rebuilds every row.
 * Load more does not append a page: it raises numEntries and fetches the whole list again. Tapping
 * a row stores the list in the application manager and opens the detail screen at that position.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.CommunityActivity;
import net.rd.android.membercentric.activity.LibraryEntryDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

public class LibraryEntriesFragment extends BaseFragment {



    // declare constants ...................................................................................................................................................................

    private static final String TAG    = "LibraryEntriesFragment";

    private static final String LOAD_MORE        = "_LOADMORE";

    /**
     * Step by which numEntries grows on each load-more tap, so requests ask for 30, then 60, then
     * 90 entries.
     */
    private static final int PAGE_SIZE         = 30;



    // declare references to views .........................................................................................................................................................

    private SwipeRefreshLayout   ptrLayout;             //! Ptr Layout

    /**
     * The view fields below are set in onCreateView and stay null if it returns the placeholder
     * view.
     */
    private LinearLayout         communityContainer;
    private FrameLayout          communityBackground;

    private LinearLayout         entriesContainer;
    private LinearLayout         entriesItemsContainer;
    private TextView             entriesNoItems;

    private TextView             title;
    private TextView             entries;
    private TextView             description;
    private TextView             community;



    // declare task references ..............................................................................................................................................................

    private GetDocumentsTask getDocumentsTask;

    
    // declare class variables .............................................................................................................................................................

    private List<LibraryDocument> apiDocuments;         //! Temporarily holds the list from the API response
    /**
     * Row i of entriesItemsContainer shows item i of this list. filterItems relies on this order.
     */
    private List<LibraryDocument> listContent;          //! Holds the list of items to display (managed independently for filtering purposes)

    private String                libraryKey;
    private String                libraryName;
    private String                libraryDescription;
    private String                communityName;
    private String                communityKey;

    /**
     * Total number of entries to request, not a page offset. Refresh and resume ask for this same
     * total again.
     */
    private int                   numEntries     = PAGE_SIZE;
    private MenuItem              searchActionView = null;
    /**
     * Count taken from the arguments for the header label. It can differ from the number of rows
     * loaded.
     */
    private int                   entryCount = 0;
    private boolean               showCommunity = true;
    /**
     * Becomes true on the first successful response. Until then setUpView returns early, and
     * onResume reloads with the modal dialog.
     */
    private boolean               hasLoaded = false;
    /**
     * Set by onPause when it cancels a running fetch, so that onResume starts the fetch again.
     */
    private boolean               reloadOnResume = false;


    // ..................................................................................................................................................................

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Set up action bar
        setHasOptionsMenu(true);

        // Get library meta data sent to us by the fragment host activity

        libraryKey = getArguments().getString("LibraryKey");
        // These keys must be in the arguments bundle. A missing key gives null, or 0 for Entries,
        // and ShowCommunity defaults to true.
        libraryName = getArguments().getString("LibraryName");
        libraryDescription = getArguments().getString("LibraryDescription");
        communityName = getArguments().getString("CommunityName");
        communityKey = getArguments().getString("CommunityKey");
        entryCount = getArguments().getInt("Entries");
        showCommunity = getArguments().getBoolean("ShowCommunity", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
        Organization org = getApplicationManager().getSelectedOrg();
        // With no organization or container, an empty view is returned and no fetch starts, so the
        // other view fields stay null.
        if (getActivity() == null | org == null | group == null) {
            return new View(getActivity());
        }

        View root                  = inflater.inflate(R.layout.library_entries_activity, group, false);

        ptrLayout                           = (SwipeRefreshLayout)root.findViewById(R.id.ptr_layout);

        communityContainer         = (LinearLayout)root.findViewById(R.id.communityContainer);
        communityBackground        = (FrameLayout)root.findViewById(R.id.communityBackground);

        entriesContainer           = (LinearLayout)root.findViewById(R.id.entriesContainer);
        entriesItemsContainer      = (LinearLayout)root.findViewById(R.id.entriesItemsContainer);

        title                      = (TextView)root.findViewById(R.id.title);
        entries                    = (TextView)root.findViewById(R.id.entries);
        description                = (TextView)root.findViewById(R.id.description);
        community                  = (TextView)root.findViewById(R.id.community);
        entriesNoItems             = (TextView)root.findViewById(R.id.entriesNoItems);


        // Handle pull to refresh
        ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh asks for the same total again without the modal dialog. If a fetch is
                // already running, getDocuments ignores the request, and the spinner still stops
                // when that fetch ends.
                getDocuments(numEntries, false);
            }
        });

        ptrLayout.setColorSchemeColors(org.getMainColor());

        // The first load shows the modal loading dialog.
        getDocuments(numEntries, true);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fetch cancelled by onPause is started again here.
        if (reloadOnResume) {
            reloadOnResume = false;
            // The restarted fetch is modal only if nothing has loaded yet.
            getDocuments(numEntries, !hasLoaded);
        }
    }

    @Override
    public void onPause() {
        // A cancelled AsyncTask does not reach onPostExecute, so a fetch still running on pause is
        // never rendered; onResume starts it again.
        if (getDocumentsTask != null && getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            reloadOnResume = true;
            // The dialog is removed here because a cancelled task never reaches the onPostExecute
            // code that would remove it. commitAllowingStateLoss avoids an exception if the state
            // is already saved.
            if (getDocumentsTask.asModal && getActivity() != null) {
                LoadingDialog loadingDialog = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                if (loadingDialog != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
                }
            }
        }
        // Cancels and clears the task even when it has finished, so the next getDocuments call
        // creates a new one.
        cancelTasks();
        super.onPause();
    }


    // ..................................................................................................................................................................

    @Override
    public void setUpView() {

        if ( getActivity() == null )
            return;

        // Keeps the view unchanged before the first response, so an empty list is not shown while
        // loading.
        if (!hasLoaded) {
            Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            return;
        }
        

        if (apiDocuments == null) {
            apiDocuments = new ArrayList<LibraryDocument>();
        }
        // A full page means there may be more entries to fetch
        if (apiDocuments.size() == numEntries) {
            apiDocuments.add(new LibraryDocument(LOAD_MORE, null, null, null, null, null, null, null, null, null, null, null, 0, false, false, null, null, null, false));
        }


        // listContent is reused and refilled, so it always mirrors the latest response plus any
        // load-more row.
        if (listContent == null) {
            listContent = new ArrayList<LibraryDocument>(apiDocuments);
        } else {
            listContent.clear();
            listContent.addAll(apiDocuments);
        }

        // Set up the reference views
        title.setText(libraryName);
        title.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());

        // The label's "[n]" marker is replaced by entryCount, e.g. 12 gives the label with 12 in
        // it. A count of 1 uses a separate singular string.
        if (entryCount == 1) {
            entries.setText(R.string.CommunityLibraryCountLabelOne);
        } else {
            entries.setText(getString(R.string.CommunityLibraryCountLabel).replace("[n]", String.valueOf(entryCount)));
        }

        if (!TextUtils.isEmpty(libraryDescription)) {
            description.setText(Tools.convertHtml(libraryDescription));
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }

        if (showCommunity) {
            // Set the title if the library was specifically attached to a community
            boolean found = false;
            // The community link is shown only if communityKey matches the key of one of the
            // user's own communities.
            if (communityKey != null && communityKey.length() > 0) {
                List<Community> myCommunities = getApplicationManager().getMyCommunities();
                for (Community community : myCommunities) {
                    if (community.getCommunityKey() != null) {
                        if (community.getCommunityKey().equals(communityKey)) {
                            found = true;
                            break;
                        }
                    }
                }
            }

            if (found) {

                communityContainer.setVisibility(View.VISIBLE);

                community.setText(R.string.LibraryCommunityNameLabel);
                community.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());

                // Key and name travel as view tags, so the click listener reads them from the
                // clicked view and not from the fields.
                communityBackground.setTag(R.id.communityKey, communityKey);
                communityBackground.setTag(R.id.communityName, communityName);
                communityBackground.setOnClickListener(new View.OnClickListener() {
                    @Override	// When the user clicks on the community, launch new Community Activity
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CommunityActivity.class);
                        intent.putExtra("CommunityKey",  v.getTag(R.id.communityKey).toString());
                        intent.putExtra("CommunityName", v.getTag(R.id.communityName).toString());
                        startActivity(intent);
                    }
                });
            } else {
                communityContainer.setVisibility(View.GONE);
            }
        } else {
            communityContainer.setVisibility(View.GONE);
        }


        // listContent is never null here, so this branch depends only on whether the response held
        // any documents.
        if (listContent != null && !listContent.isEmpty()) {

            entriesNoItems.setVisibility(View.GONE);
            entriesContainer.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            entries.setVisibility(View.VISIBLE);

            // All rows are rebuilt from scratch on each call, so old rows and their listeners do
            // not pile up.
            entriesItemsContainer.removeAllViews();
            LayoutInflater infl = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (LibraryDocument entry : listContent) {

                FrameLayout item;

                // Document keys are assumed to be non-null, since equals is called on them.
                if (entry.getDocumentKey().equals(LOAD_MORE)) {
                    item = (FrameLayout)infl.inflate(R.layout.libraries_list_item_loadmore, entriesItemsContainer, false);
                    item.setFocusable(true);
                    item.setTag(LOAD_MORE);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ProgressBar progress = null;
                            try {
                                progress = (ProgressBar)view.findViewById(R.id.progress);
                            } catch (Exception e) {
                                Log.e(TAG, "Cannot find progress bar view: " + e.getMessage());
                            }
                            if (progress != null) {
                                progress.setVisibility(View.VISIBLE);
                            }
                            // A tap during a running fetch only shows the spinner. The row is
                            // rebuilt when that fetch completes, which clears the spinner.
                            if (getDocumentsTask != null && getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                                Log.v(TAG, "Fetch request is already running.");
                            } else {
                                // e.g. 30 becomes 60, and the next response replaces the whole
                                // list rather than adding 30 rows.
                                numEntries += PAGE_SIZE;
                                getDocuments(numEntries, false);
                            }
                        }
                    });


                } else {
                    item = (FrameLayout)infl.inflate(R.layout.libraries_list_item_entry_withseparator, entriesItemsContainer, false);

                    // Bind the data to the view
                    TextView  title    = (TextView)item.findViewById(R.id.title);
                    TextView  date     = (TextView)item.findViewById(R.id.date);
                    View      separator = item.findViewById(R.id.separator);

                    title.setText(entry.getDocumentTitle());
                    // Converts the posting time to the device's time zone and formats it as
                    // abbreviated month, day and year, then 12-hour time with AM or PM.
                    date.setText(entry.getPostedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy',' h:mm a"));

                    // Handle click events
                    item.setFocusable(true);
                    item.setTag(entry.getDocumentKey());
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String key = v.getTag().toString();
                            openEntry(key);
                        }
                    });

                    // If this is the last item in the list, remove the line below it
                    if (entry.equals(listContent.get(listContent.size() - 1))) {
                        separator.setVisibility(View.GONE);
                    }
                }
                entriesItemsContainer.addView(item);
            }

            // Apply the filter features
            if ( searchActionView != null && MenuItemCompat.isActionViewExpanded(searchActionView) ) {
                SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchActionView);
                CharSequence filterText = searchView.getQuery();
                if (filterText != null && filterText.length() > 0) {
                    filterItems(filterText);
                }
            }
        } else {
            // With no rows, the whole header is hidden along with the list, and only the no-items
            // message shows.
            title.setVisibility(View.GONE);
            entries.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            communityContainer.setVisibility(View.GONE);

            entriesContainer.setVisibility(View.GONE);
            entriesNoItems.setVisibility(View.VISIBLE);
        }

        // apiDocuments only carries one response into this call. A later call without a new
        // response finds it null and renders the empty state.
        apiDocuments = null;

    }


    /**
     * Hides rows whose document text does not contain the filter (in any case). All rows are
     * made visible first, so a null or empty filter shows everything. Row i is assumed to be
     * listContent item i.
     */
    private void filterItems(CharSequence filter) {

        if ( getActivity() == null | listContent == null )
            return;

        Log.v(TAG, "Applying filter: " + filter);

        // Visibility is reset on the rows that actually exist, which can number fewer than the
        // list items.
        int listCount = entriesItemsContainer.getChildCount();

        for (int i=0; i<listCount; i++) {
            entriesItemsContainer.getChildAt(i).setVisibility(View.VISIBLE);
        }


        if (filter != null && filter.length() > 0) {
            int index = 0;
            for (LibraryDocument entry : listContent) {
                // toString() is lower case, so the filter is too.
                if (!entry.toString().contains(filter.toString().toLowerCase())) {
                    // getChildAt returns null for an index past the last row, so list items with
                    // no row are skipped.
                    View secChild = entriesItemsContainer.getChildAt(index);
                    if (secChild != null) {
                        secChild.setVisibility(View.GONE);
                    }
                }
                index++;
            }
        }
    }

    /**
     * Hands the current list to the detail screen through the application manager and passes only
     * the position. The load-more row is left out of that list.
     */
    private void openEntry(String key) {

        try {
            // Works on a copy, so removing the load-more row does not change listContent.
            ArrayList<LibraryDocument> entries = new ArrayList<LibraryDocument>(listContent);
            // The load-more row is no document: the pager would make it a page of its own.
            if (entries.get(entries.size() - 1).getDocumentKey().equals(LOAD_MORE)) {
                entries.remove(entries.size() - 1);
            }

            // The detail screen receives the list through the application manager. Only the index
            // goes in the intent.
            getApplicationManager().setLibraryDocuments(new ArrayList<LibraryDocument>(entries));

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closes the keyboard left open by the search field before the new screen starts.
            imm.hideSoftInputFromWindow(entriesItemsContainer.getWindowToken(), 0);

            // The search runs over the trimmed list. The load-more row only ever sits last, so
            // positions match the rows above it.
            int idx = -1;
            for (int i=0; i<entries.size(); i++) {
                if (entries.get(i).getDocumentKey().equals(key)) {
                    idx = i;
                    break;
                }
            }

            // A key not in the list opens nothing. An empty list makes entries.get(-1) throw,
            // which ends in the toast below.
            if (idx >= 0) {
                Intent intent = new Intent(getActivity(), LibraryEntryDetailActivity.class);
                intent.putExtra("idx", idx);
                startActivity(intent);
            }

        } catch (Exception e) {
            Log.e(TAG, "Unable to open entry : " + e.getMessage());
            Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();
        }
    }


    // ..................................................................................................................................................................

    private void getDocuments(int count, boolean asModal) {
        if (getActivity() == null) {
            return;
        }

        // A request made while a fetch is running is dropped, not queued, even if it asks for a
        // larger count.
        if (getDocumentsTask != null && getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
        } else {
            Organization org = getApplicationManager().getSelectedOrg();
            getDocumentsTask = new GetDocumentsTask(getActivity(), asModal);
            // Args is an inner class of the task, so it is created through the task instance.
            GetDocumentsTask.Args args = getDocumentsTask.new Args(org.getTenantCode(), libraryKey, count);
            // Runs on the shared thread pool rather than the default serial executor.
            getDocumentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    /**
     * Fetches documents off the main thread and applies them in onPostExecute. A cancelled run
     * never reaches onPostExecute, which is why onPause handles the dialog and the reload.
     */
    private class GetDocumentsTask extends AsyncTask<GetDocumentsTask.Args, Void, NetworkResponse> {

        private Context context;
        /**
         * Read by onPause to decide whether a loading dialog needs removing.
         */
        private boolean asModal;

        public GetDocumentsTask(Context context, boolean modal) {
            this.context = context;
            this.asModal = modal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() == null) {
            } else {
                if (asModal) {
                    // The "LoadingDialog" tag is how onPause and onPostExecute find this dialog
                    // again.
                    LoadingDialog.newInstance(LibraryEntriesFragment.this.getString(R.string.DialogMessageLoading)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
                }
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            // args.count is the running total, and the response is used as the whole list up to
            // that total.
            NetworkResponse result = NetworkManager.getInstance().getLibraryDocuments(context, args.tenantCode, args.libraryKey, 9999, args.count);
            return result;
        }

        @Override  // When the request has completed (check to make sure it succeeded and manage accordingly, update the UI accordingly.).
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                return;
            }

            // Remove the loading dialog if it's still visible
            LoadingDialog loadingDialog = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            // The dialog is only removed while it is attached to an activity.
            if (loadingDialog!=null && loadingDialog.getActivity()!=null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
            }

            if (result.success) {
                try {
                    // hasLoaded is set before the cast, so a failed cast still lets setUpView
                    // render the empty state.
                    hasLoaded = true;
                    // The cast checks only that data is an ArrayList. Element types are not
                    // checked here.
                    apiDocuments = (ArrayList<LibraryDocument>)result.data;
                    setUpView();
                } catch (Exception e) {
                    Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + e.getMessage());
                    if (e.getMessage()==null) {
                        e.printStackTrace();
                    }
                    apiDocuments = null;
                    setUpView();
                }
            } else {
                // On an invalid-credentials message, the user is asked to log in and the list is
                // left as it was.
                if (result.success==false && result.message!=null && result.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity()!=null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "GetDocumentsTask failed: " + result.message);
                    apiDocuments = null;
                    setUpView();
                }
            }

            // Stop the ptr-refresh loading indicator
            ptrLayout.setRefreshing(false);
        }

        /**
         * Request parameters handed from getDocuments to doInBackground.
         */
        public class Args {
            public String tenantCode;
            public String libraryKey;
            public int count;

            public Args(String t, String k, int c) {
                tenantCode = t;
                libraryKey = k;
                count = c;
            }
        }
    }






    // ..................................................................................................................................................................

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library_entries, menu);

        try {
            searchActionView = menu.findItem(R.id.search);
            SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchActionView);

            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.MenuItemSearch));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        filterItems(query);
                        InputMethodManager imm = (InputMethodManager)getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);
                        return true;
                    }
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
            }

            MenuItemCompat.setOnActionExpandListener(searchActionView, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    filterItems(null);
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to set up search view: " + e.getMessage());
            if (e.getMessage()==null) {
                e.printStackTrace();
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }







    // ..................................................................................................................................................................

    protected void cancelTasks() {
        // cancel(true) may interrupt the background call. onPostExecute is then skipped. Clearing
        // the reference lets the next getDocuments start a new task.
        if (getDocumentsTask != null) {
            getDocumentsTask.cancel(true);
            getDocumentsTask = null;
        }
    }

}
