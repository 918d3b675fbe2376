/*
 * Shows a searchable, paged list of library documents for the selected organization, drawn from
 * one of three collections chosen by the "CollectionType" fragment argument. onCreateView wires
 * pull-to-refresh, row clicks and a filter listener, then starts a GetDocumentsTask; its
 * onPostExecute stores the response in apiDocuments and calls setUpView, which appends a load-more
 * sentinel row when the page came back full and pushes the rows into DocumentsAdapter. Tapping the
 * sentinel raises numEntries by PAGE_SIZE and refetches the whole list at the larger count.
 * onPause cancels a running task and sets fetchPending so onResume reissues it, and the search
 * menu filters rows through the adapter's DocumentFilter.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.LibraryEntryDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.Organization;

import org.joda.time.DateTimeZone;

public class LibraryCollectionFragment extends BaseFragment {

    /**
     * Selects both the action bar title and which NetworkManager call doInBackground makes; stays
     * LATEST unless onCreate matches an argument value.
     */
    private enum CollectionType { LATEST, FAVORITE, MY };

    private static final String TAG = "LibraryCollFrag";
    /**
     * Used both as the first request count and as the step added on each load-more tap.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * Document key of the synthetic last row; getView also sets it as the row's view tag so the
     * click handler can tell the sentinel from a real document.
     */
    private static final String LOAD_MORE = "_LOADMORE";

    private DocumentsAdapter adapter = null;
    private ListView listView = null;
    private SwipeRefreshLayout ptrLayout = null;
    private TextView noItems = null;
    private GetDocumentsTask getDocumentsTask = null;
    /**
     * Count requested from the API; a response of exactly this size is taken to mean more may
     * exist. Example: the first fetch asks for 30, 30 return, a sentinel is added, and tapping it
     * asks for 60.
     */
    private int numEntries = PAGE_SIZE;
    /**
     * Holds the latest response only until setUpView consumes it, which then sets it back to null.
     */
    private ArrayList<LibraryDocument> apiDocuments = null;
    /**
     * The list handed to the adapter as its backing list; it is cleared and refilled in place
     * rather than replaced so the adapter keeps seeing the same object.
     */
    private ArrayList<LibraryDocument> listContent = null;
    private MenuItem searchActionView = null;
    private Filter.FilterListener searchViewFilterListener = null;
    /**
     * Set on the first successful response; until then setUpView returns without touching the
     * views.
     */
    private boolean hasLoaded = false;
    private boolean reinitAdapter = false;
    /**
     * Set by cancelTasks when it interrupts a running fetch, so onResume knows to start it again.
     */
    private boolean fetchPending = false;
    private CollectionType collectionType = CollectionType.LATEST;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);

        // Any value other than the three names below leaves the default LATEST.
        String collectionType = getArguments().getString("CollectionType");
        if (collectionType.equals("Latest")) {
            this.collectionType = CollectionType.LATEST;
        } else if (collectionType.equals("Favorite")) {
            this.collectionType = CollectionType.FAVORITE;
        } else if (collectionType.equals("My")) {
            this.collectionType = CollectionType.MY;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Organization activeOrg = this.getApplicationManager().getSelectedOrg();
        // Without an activity, a selected organization or a parent container, an empty View is
        // returned and no fetch is started.
        if (this.getActivity() == null || activeOrg == null || container == null) {
            return new View(this.getActivity());
        }

        // Get the ActionBar
        ActionBar ab = ((BaseActivity)this.getActivity()).getSupportActionBar();

        // Set the title and subtitle
        switch (collectionType) {
            case LATEST:
                ab.setTitle(R.string.LibrariesCollectionLatest);
                break;
            case FAVORITE:
                ab.setTitle(R.string.LibrariesCollectionFavorite);
                break;
            case MY:
                ab.setTitle(R.string.LibrariesCollectionMy);
                break;
        }
        ab.setSubtitle(R.string.LibrariesLibrariesHeader);

        View rootView = inflater.inflate(R.layout.library_collection_activity, container, false);

        // Setup the pull-to-refresh view
        this.ptrLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.ptr_layout);

        // Setup the list view
        this.listView = (ListView)rootView.findViewById(R.id.libraryEntriesListView);

        // Prep the no items view
        this.noItems = (TextView)rootView.findViewById(R.id.libraryEntriesNoItems);

        // Set up refresh control
        this.ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshes with the current numEntries, so every page already loaded is fetched
                // again, and without the modal dialog since the swipe spinner already shows
                // progress.
                LibraryCollectionFragment.this.getDocuments(numEntries, false);
            }
        });
        this.ptrLayout.setColorSchemeColors(activeOrg.getMainColor());

        // Set up the list click listener
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

                if (LibraryCollectionFragment.this.getActivity() == null) return;

                // Tags are set in getView: a real document key, or LOAD_MORE for the sentinel row.
                String docKey = view.getTag().toString();
                if (docKey == null) return;

                if (!docKey.equals(LOAD_MORE)) {
                    // Copies the filtered rows the user currently sees, minus the sentinel, into
                    // the application manager; the detail activity receives only an index into
                    // that list. Example: 31 visible rows with the sentinel last become 30 stored
                    // documents, and tapping the fifth passes idx 4.
                    ArrayList<LibraryDocument> allDocs = new ArrayList<>(LibraryCollectionFragment.this.adapter.filtered);
                    if (allDocs.size() > 0 && allDocs.get(allDocs.size() - 1).getDocumentKey().equals(LOAD_MORE)) {
                        allDocs.remove(allDocs.size() - 1);
                    }
                    LibraryCollectionFragment.this.getApplicationManager().setLibraryDocuments(new ArrayList<>(allDocs));
                    InputMethodManager imm = (InputMethodManager)LibraryCollectionFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(LibraryCollectionFragment.this.listView.getWindowToken(), 0);
                    // Position is found by key rather than taken from the click position, because
                    // the stored list has the sentinel removed; if the key is not found, nothing
                    // opens.
                    int idx = -1;
                    for (int i = 0; i < allDocs.size(); i++) {
                        if (allDocs.get(i).getDocumentKey().equals(docKey)) {
                            idx = i;
                            break;
                        }
                    }
                    if (idx >= 0) {
                        Intent entryDetailIntent = new Intent(LibraryCollectionFragment.this.getActivity(), LibraryEntryDetailActivity.class);
                        entryDetailIntent.putExtra("idx", idx);
                        LibraryCollectionFragment.this.startActivity(entryDetailIntent);
                    }
                    return;
                }

                ProgressBar progressBar = null;
                try {
                    progressBar = (ProgressBar) view.findViewById(R.id.progress);
                } catch (Exception ex) {
                    Log.e(TAG, "Cannot find progress bar view: " + ex.getMessage());
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // The row's spinner is still shown, but no second request is started while one is
                // in flight.
                if (LibraryCollectionFragment.this.getDocumentsTask != null && LibraryCollectionFragment.this.getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    // Task is already running; do nothing here.
                    Log.v(TAG, "Fetch request is already running.");
                    return;
                }

                // Growing the count before fetching means that a full response of the new size
                // adds the sentinel again.
                numEntries += PAGE_SIZE;
                LibraryCollectionFragment.this.getDocuments(numEntries, false);
            }
        });

        // Toggles between the list and the no-items text depending on match count; it is passed
        // only to the re-filter calls made inside setUpView.
        this.searchViewFilterListener = new Filter.FilterListener() {
            public void onFilterComplete(int count) {
                if (count == 0) {
                    LibraryCollectionFragment.this.noItems.setVisibility(View.VISIBLE);
                    LibraryCollectionFragment.this.listView.setVisibility(View.GONE);
                } else {
                    LibraryCollectionFragment.this.noItems.setVisibility(View.GONE);
                    LibraryCollectionFragment.this.listView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Pull the content
        this.getDocuments(this.numEntries, true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts a fetch that onPause interrupted, showing the modal dialog only if nothing has
        // loaded yet.
        if (this.fetchPending) {
            this.fetchPending = false;
            this.getDocuments(this.numEntries, !this.hasLoaded);
        }
    }

    @Override
    public void onPause() {
        // cancelTasks records whether a fetch was cut short, which onResume relies on.
        this.cancelTasks();
        super.onPause();
    }

    @Override
    public void setUpView() {

        if (this.getActivity() == null) return;

        // Runs only after a response has arrived, so the no-items view is not shown before the
        // first load.
        if (!this.hasLoaded) {
            Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            return;
        }

        if (this.apiDocuments == null) {
            this.apiDocuments = new ArrayList<>();
        }

        // Add the "load more" button to the end of the collection if the max number of entries has been loaded
        if (this.apiDocuments.size() == this.numEntries) {
            if (this.collectionType != CollectionType.FAVORITE) { // this API call does not support page sizes
                this.apiDocuments.add(new LibraryDocument(LOAD_MORE, null, null, null, null, null, null, null, null, null, null, null, -1, false, false, null, null, null, false));
            }
        }

        if (this.listContent == null) {
            this.listContent = new ArrayList<>(this.apiDocuments);
        } else {
            this.listContent.clear();
            this.listContent.addAll(this.apiDocuments);
        }

        if (!this.listContent.isEmpty()) {
            // Set the adapter
            if (this.adapter == null || this.reinitAdapter) {
                this.adapter = new DocumentsAdapter(this.getActivity(), R.layout.libraries_list_item_entry, this.listContent, this.getApplicationManager().getSelectedOrg());
                this.listView.setAdapter(this.adapter);
                this.reinitAdapter = false;
                if (this.searchActionView != null && MenuItemCompat.isActionViewExpanded(this.searchActionView)) {
                    SearchView sv = (SearchView)MenuItemCompat.getActionView(this.searchActionView);
                    if (this.adapter != null && this.adapter.getFilter() != null) {
                        this.adapter.getFilter().filter(sv.getQuery(), this.searchViewFilterListener);
                    }
                }
            } else {
                // The existing adapter is reused: items gets a fresh snapshot (the source for
                // later searches) and filtered points at listContent, and then any open search
                // query is reapplied before the list is redrawn.
                this.adapter.items = (ArrayList<LibraryDocument>)this.listContent.clone();
                this.adapter.filtered = this.listContent;
                if (this.searchActionView != null && MenuItemCompat.isActionViewExpanded(this.searchActionView)) {
                    SearchView sv = (SearchView)MenuItemCompat.getActionView(this.searchActionView);
                    if (this.adapter != null && this.adapter.getFilter() != null) {
                        this.adapter.getFilter().filter(sv.getQuery(), this.searchViewFilterListener);
                    }
                }
                this.adapter.notifyDataSetChanged();
            }
            this.listView.setVisibility(View.VISIBLE);
            this.noItems.setVisibility(View.GONE);
        } else {
            // Show the no items view
            this.noItems.setVisibility(View.VISIBLE);
            this.listView.setVisibility(View.GONE);
        }

        // Clearing the response means a later setUpView call without a new response starts from an
        // empty list and shows the no-items view.
        apiDocuments = null;
    }

    private void getDocuments(int numEntries, boolean modal) {

        if (this.getActivity() == null) return;

        // Only one request runs at a time; while a task is RUNNING, further calls are dropped, so
        // for example a pull-to-refresh during a load-more fetch does nothing.
        if (this.getDocumentsTask == null || !this.getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Organization org = this.getApplicationManager().getSelectedOrg();
            this.getDocumentsTask = new GetDocumentsTask(this.getActivity(), modal);
            // Args is an inner class of the task, so it is created through the task instance.
            GetDocumentsTask.Args a = this.getDocumentsTask.new Args(org.getTenantCode(), numEntries);
            this.getDocumentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, a);
        }
    }

    private class GetDocumentsTask extends AsyncTask<GetDocumentsTask.Args, Void, NetworkResponse> {

        /**
         * When true, a LoadingDialog is shown under the tag "LoadingDialog", which onPostExecute
         * and cancelTasks look up by that tag to remove it.
         */
        boolean asModal = true;
        private Context context;

        public GetDocumentsTask(Context context, boolean asModal) {
            super();
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (LibraryCollectionFragment.this.getActivity() != null && this.asModal) {
                LoadingDialog
                        .newInstance(getString(R.string.DialogMessageLoading))
                        .show(LibraryCollectionFragment.this.getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {

            NetworkResponse response;
            Args p = params[0];

            // Make API call to either get latest, favorites, or my library documents.
            switch (collectionType) {
                case LATEST:
                    response = NetworkManager.getInstance().getLibraryDocuments(this.context, p.tenantCode, null, 9999, p.count );
                    break;
                case FAVORITE:
                    // This call takes no count, so the favorites list size is not bounded by
                    // numEntries, and setUpView never adds a sentinel for it.
                    response = NetworkManager.getInstance().getMyFavoriteLibraryDocuments(this.context, p.tenantCode);
                    break;
                case MY:
                    response = NetworkManager.getInstance().getMyLibraryDocuments(this.context, p.tenantCode, p.count);
                    break;
                default:
                    // Not reached for the three declared types; it yields a failed response, which
                    // onPostExecute treats as an error.
                    response = new NetworkResponse(false);
                    break;
            }

            return response;
        }

        @Override
        protected void onPostExecute(NetworkResponse libraryDocumentsResponse) {
            super.onPostExecute(libraryDocumentsResponse);

            // If the fragment has been detached by the time the task finishes, the result is
            // dropped and the refresh indicator is left as is.
            if (LibraryCollectionFragment.this.getActivity() == null) return;

            // The dialog is removed with commitAllowingStateLoss so this does not throw if the
            // activity has already saved its state.
            LoadingDialog loadingDialog = (LoadingDialog)LibraryCollectionFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (loadingDialog != null && loadingDialog.getActivity() != null) {
                LibraryCollectionFragment.this.getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .remove(loadingDialog)
                        .commitAllowingStateLoss();
            }

            // hasLoaded must be set before setUpView, which otherwise returns early; a failed cast
            // or a view error falls into the catch block and the list is rebuilt as empty.
            if (libraryDocumentsResponse.success) {
                try {
                    LibraryCollectionFragment.this.hasLoaded = true;
                    LibraryCollectionFragment.this.apiDocuments = (ArrayList<LibraryDocument>)libraryDocumentsResponse.data;
                    LibraryCollectionFragment.this.setUpView();
                } catch (Exception ex) {
                    Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + ex.getMessage());
                    if (ex.getMessage() == null) ex.printStackTrace();
                    LibraryCollectionFragment.this.apiDocuments = null;
                    LibraryCollectionFragment.this.setUpView();
                }
            } else if (!libraryDocumentsResponse.success && libraryDocumentsResponse.message != null && libraryDocumentsResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && LibraryCollectionFragment.this.getActivity() != null) {
                ((BaseActivity)LibraryCollectionFragment.this.getActivity()).promptForLogin(LibraryCollectionFragment.this.getActivity());
            } else {
                // For other failures the list is rebuilt as empty, but only after a first
                // successful load, because setUpView returns early before that.
                Log.e(TAG, "GetDocumentsTask failed: " + libraryDocumentsResponse.message);
                LibraryCollectionFragment.this.apiDocuments = null;
                LibraryCollectionFragment.this.setUpView();
            }

            // Runs on every path that passed the activity check, so the swipe spinner stops after
            // both refreshes and errors.
            LibraryCollectionFragment.this.ptrLayout.setRefreshing(false);
        }

        /**
         * Parameters for one request: the organization's tenant code and the number of documents
         * to ask for.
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
     * ArrayAdapter whose internal list is listContent; filtered tracks the rows currently shown,
     * and items keeps the full set that searches are run against.
     */
    private class DocumentsAdapter extends ArrayAdapter<LibraryDocument> {

        public ArrayList<LibraryDocument> filtered;
        public ArrayList<LibraryDocument> items;
        private int resource;
        private Filter filter;

        @SuppressWarnings("unchecked")
        public DocumentsAdapter(Context context, int resource, ArrayList<LibraryDocument> objects, Organization org) {
            super(context, resource, objects);
            this.resource = resource;
            this.filtered = objects;
            // items must be a separate copy because publishResults clears the adapter's internal
            // list, which is the same object as filtered and listContent here.
            this.items = (ArrayList<LibraryDocument>)this.filtered.clone();
            this.filter = new DocumentFilter();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each row is a FrameLayout holding both the document layout and the load-more layout,
            // and only the visibility of each is switched, so recycled views work for either kind
            // of row.
            LibraryDocument doc = getItem(position);
            FrameLayout root;
            LinearLayout content;
            FrameLayout loadMore;

            if (convertView == null) {
                root = new FrameLayout(this.getContext());
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(resource, root, true);
            } else {
                root = (FrameLayout)convertView;
            }

            content = (LinearLayout)root.findViewById(R.id.content);
            loadMore = (FrameLayout)root.findViewById(R.id.loadMore);

            ProgressBar pb = (ProgressBar)root.findViewById(R.id.progress);

            if (doc.getDocumentKey().equals(LOAD_MORE)) {
                content.setVisibility(View.GONE);
                loadMore.setVisibility(View.VISIBLE);

                // If there is a task running to load more entries, then show the progress bar in the list item
                if (LibraryCollectionFragment.this.getDocumentsTask != null && LibraryCollectionFragment.this.getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    pb.setVisibility(View.VISIBLE);
                } else {
                    pb.setVisibility(View.GONE);
                }

                root.setTag(LOAD_MORE);
            } else {
                content.setVisibility(View.VISIBLE);
                loadMore.setVisibility(View.GONE);

                TextView title = (TextView)root.findViewById(R.id.title);
                TextView date = (TextView)root.findViewById(R.id.date);

                title.setText(doc.getDocumentTitle());
                // The posted time is converted to the device's default zone before formatting.
                date.setText(doc.getPostedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy',' h:mm a"));

                root.setTag(doc.getDocumentKey());
            }

            return root;
        }

        @Override
        public Filter getFilter() {
            // The filter is created in the constructor; this only recreates it if it was cleared.
            if (this.filter == null) {
                this.filter = new DocumentFilter();
            }
            return this.filter;
        }

        private class DocumentFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                // The query is lowercased and then tested with contains against each document's
                // toString, so this is a substring match whose case handling depends on what that
                // string holds.
                prefix = prefix.toString().toLowerCase();

                FilterResults results = new FilterResults();

                // An empty query returns the full items snapshot itself rather than a copy, which
                // restores every row.
                if (prefix != null && prefix.toString().length() > 0) {
                    ArrayList<LibraryDocument> sorted = new ArrayList<>();
                    ArrayList<LibraryDocument> found = new ArrayList<>();
                    // The lock is the filter object, so it only orders this method against itself.
                    synchronized (this) {
                        found.addAll(DocumentsAdapter.this.items);
                    }

                    for (int i = 0, l = found.size(); i < l; i++) {
                        LibraryDocument d = found.get(i);
                        String itemName = d.toString();
                        if (itemName.contains(prefix)) {
                            sorted.add(d);
                        }
                    }

                    // Set and return
                    results.count = sorted.size();
                    results.values = sorted;
                } else {
                    synchronized (this) {
                        results.values = DocumentsAdapter.this.items;
                        results.count = DocumentsAdapter.this.items.size();
                    }
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence prefix, FilterResults results) {

                // filtered is replaced before clear runs, since clear empties the adapter's
                // backing list, which filtered may still point to; the backing list is then
                // refilled row by row from the result.
                DocumentsAdapter.this.filtered = (ArrayList<LibraryDocument>)results.values;
                DocumentsAdapter.this.notifyDataSetChanged();
                DocumentsAdapter.this.clear();
                for (int i = 0, l = DocumentsAdapter.this.filtered.size(); i < l; i++) {
                    DocumentsAdapter.this.add(DocumentsAdapter.this.filtered.get(i));
                }
                DocumentsAdapter.this.notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.library_collection, menu);

        try {
            // Assign the search menu item
            this.searchActionView = menu.findItem(R.id.search);

            // Set up the search view
            final SearchView sv = (SearchView)MenuItemCompat.getActionView(this.searchActionView);
            if (sv != null) {
                sv.setQueryHint(getString(R.string.MenuItemSearch));
                // Submitting applies the filter and hides the keyboard; typing refilters only when
                // the text becomes empty, so there is no live filtering while typing.
                sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        if (LibraryCollectionFragment.this.adapter != null && LibraryCollectionFragment.this.adapter.getFilter() != null) {
                            LibraryCollectionFragment.this.adapter.getFilter().filter(query);
                            InputMethodManager imm = (InputMethodManager)LibraryCollectionFragment.this.getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(LibraryCollectionFragment.this.listView.getWindowToken(), 0);
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (newText.length() == 0 && LibraryCollectionFragment.this.adapter != null && LibraryCollectionFragment.this.adapter.getFilter() != null) {
                            LibraryCollectionFragment.this.adapter.getFilter().filter(newText);
                        }
                        return false;
                    }
                });
            }

            // Set up the listener
            MenuItemCompat.setOnActionExpandListener(this.searchActionView, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (LibraryCollectionFragment.this.adapter != null && LibraryCollectionFragment.this.adapter.getFilter() != null) {
                        LibraryCollectionFragment.this.adapter.getFilter().filter("");
                    }
                    return true;
                }
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });
        } catch (Exception ex) {
            // Any failure while setting up search is only logged, and the menu is still shown
            // without working search.
            Log.e(TAG, "Unable to set up search view: " + ex.getMessage());
            if (ex.getMessage() == null) ex.printStackTrace();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No menu items are handled here; every selection goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A running task is marked as pending, and its dialog and swipe spinner are cleared here,
     * because a task cancelled while running does not reach onPostExecute to clear them itself;
     * the task is then cancelled and dropped either way so getDocuments can start a fresh one.
     */
    protected void cancelTasks() {
        if (this.getDocumentsTask != null) {
            if (this.getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                this.fetchPending = true;
                if (this.getActivity() != null) {
                    LoadingDialog loadingDialog = (LoadingDialog)this.getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                    if (loadingDialog != null) {
                        this.getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
                    }
                }
                if (this.ptrLayout != null) {
                    this.ptrLayout.setRefreshing(false);
                }
            }
            this.getDocumentsTask.cancel(true);
            this.getDocumentsTask = null;
        }
    }
}
