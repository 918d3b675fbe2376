/*
 * Shows a pull-to-refresh list of announcements for the selected organization, fetched through
 * NetworkManager on a background AsyncTask whose filters come from the fragment arguments.
 * onCreateView builds the list and starts a modal load, and a pull gesture starts a non-modal one.
 * The task's onPostExecute replaces the announcements field and calls setUpView, which also
 * publishes the list to ApplicationManager so the detail screen opened by a tap can index into it.
 * onPause cancels an unfinished task and records its modal flag, and onResume restarts it, so a
 * load is not delivered into a paused fragment.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.AnnouncementDetailActivity;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Announcement;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

public class AnnouncementsFragment extends BaseFragment {
    private final static String TAG = "AnnouncementsFragment";

    /**
     * Holds only the most recent load; each getAnnouncements call replaces it and cancelTasks
     * clears it, so onPause acts only on the task held here.
     */
    private GetAnnouncementsTask getAnnouncementsTask;
    /**
     * Starts empty and is replaced as a whole by each successful load; its order is the order the
     * list rows and the detail index use.
     */
    private ArrayList<Announcement> announcements = new ArrayList<Announcement>();
    private SwipeRefreshLayout ptrLayout;
    private ListView listView;
    private TextView noItems;
    /**
     * Announcement type filter sent to the server; it is blanked permanently once a community key
     * is present (see getAnnouncements).
     */
    private String typeKeys;
    private String communityKey;
    private String micrositeGroupTypeRouteDesignKey;
    private String sortOrder;
    /**
     * Read with Bundle.getInt, so it is 0 rather than null when the argument is absent.
     */
    private Integer maxResults;
    // Set when a load was cancelled by onPause; holds that load's asModal so onResume restarts it.
    private Boolean reloadAsModal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        
        // Load the applicable announcement types from the fragment arguments
        this.typeKeys = this.getArguments().getString("typeKeys");
        // This key is capitalised differently from the other argument keys, so callers must use
        // exactly this spelling.
        this.communityKey = this.getArguments().getString("CommunityKey");

        this.micrositeGroupTypeRouteDesignKey = this.getArguments().getString("micrositeGroupTypeRouteDesignKey");
        this.sortOrder = this.getArguments().getString("sortOrder");
        this.maxResults = this.getArguments().getInt("maxResults");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization selectedOrg = this.getApplicationManager().getSelectedOrg();
        
        // Parent view with tap listener
        if(selectedOrg != null && container != null) {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            View view = inflater.inflate(R.layout.announcements_activity, container, false);

            // Add refs to subviews
            this.noItems = (TextView)view.findViewById(R.id.announcementsNoItems);
            this.listView = (ListView)view.findViewById(R.id.announcementsListView);
            this.ptrLayout = (SwipeRefreshLayout)view.findViewById(R.id.ptr_layout);

            // With the empty view registered, the ListView also shows noItems by itself whenever
            // the adapter is empty, in addition to the explicit toggling in setUpView.
            this.listView.setEmptyView(this.noItems);

            // What happens when a list item is clicked:
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    // The row tag is the announcement key set in AnnouncementsAdapter.getView, so
                    // the tapped item is found by key rather than by position, which also counts
                    // any header view added below.
                    String announcementKey = itemView.getTag().toString();
                    boolean found = false;
                    int idx;

                    // Linear search; when the loop breaks, idx is left at the match, and it is
                    // only meaningful when found is true.
                    for(idx = 0; idx < AnnouncementsFragment.this.announcements.size(); ++idx)
                    {
                        if(AnnouncementsFragment.this.announcements.get(idx).getAnnouncementKey().equals(announcementKey))
                        {
                            found = true;
                            break;
                        }
                    }

                    if(found)
                    {
                        Intent intent = new Intent(AnnouncementsFragment.this.getActivity(), AnnouncementDetailActivity.class);
                        // idx indexes the list that setUpView stored with setAnnouncements, which
                        // is the list the pager screen reads back with getAnnouncements.
                        intent.putExtra("idx", idx);
                        AnnouncementsFragment.this.startActivity(intent);
                    }
                }
            });

            // What happens when pull-to-refresh is stimulated
            this.ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Non-modal: the swipe spinner is the only progress indicator, and
                    // onPostExecute turns it off.
                    AnnouncementsFragment.this.getAnnouncements(false);
                }
            });
            this.ptrLayout.setColorSchemeColors(selectedOrg.getMainColor());

            // The first load is modal and shows the LoadingDialog; the result arrives later on the
            // main thread, after the header below has been added.
            this.getAnnouncements(true);

            //configure sponsorship
            FrameLayout topLayout = super.configureSponsorship(inflater, selectedOrg, null);
            if(topLayout != null) {
                this.listView.addHeaderView(topLayout);
            }

            return view;
        }
        else
        {
            // Temporary view to get past initialization (Fragment will be replaced upon tapping one of the other icons)
        	// This is to prevent fatal crash when trying to create fragment with null containing viewgroup.
            return new View(getActivity());
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();

    	// Non-null only when onPause cancelled a running load; it is cleared before restarting so
    	// a later resume does not reload again.
    	if (this.reloadAsModal != null) {
    		boolean asModal = this.reloadAsModal;
    		this.reloadAsModal = null;
    		this.getAnnouncements(asModal);
    	}
    	    	
    	// Clear the associated notification (if coming from a push notification)
    	BaseFragment.cancelNotification(this.getContext(), 2);
    	
    	// Any failure, such as no selected organization, is logged and ignored so resuming the
    	// screen is not interrupted by the badge update.
    	try { // also clear the application badge count
    		PreferencesManager.clearBadgeCount(this.getContext(), this.getApplicationManager().getSelectedOrg().getTenantCode(), "Announcement");
    	}
    	catch(Exception ex) {
    		Log.e(TAG, "Failed to clear badge count: " + ex.getMessage());
    	}
    }

    @Override
    public void onPause()
    {
        // Cancelled before the pause so the result is not delivered to a paused fragment. A
        // cancelled AsyncTask skips onPostExecute, so its dialog is removed here and the load is
        // restarted in onResume.
        if (this.getAnnouncementsTask != null && this.getAnnouncementsTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Remembers whether the interrupted load was modal so onResume restarts it the same
            // way.
            this.reloadAsModal = this.getAnnouncementsTask.asModal;
            LoadingDialog previous = (LoadingDialog) this.getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (previous != null) {
                this.getActivity().getSupportFragmentManager().beginTransaction().remove(previous).commitAllowingStateLoss();
            }
        }
        // Also runs for a finished task, which only drops the reference, because cancel has no
        // effect on a finished AsyncTask.
        this.cancelTasks();
        super.onPause();
    }

    private void getAnnouncements(boolean asModal)
    {
    	// Read fresh on every load, so a pull-to-refresh uses the organization selected at that
    	// moment.
    	Organization org = this.getApplicationManager().getSelectedOrg();

    	// Get include setting from org
    	Boolean includeAnnouncementsWithNoType = org.getIncludeAnnouncementsWithNoType();
    	
    	// Override type (scoping by a community happens through a different mechanism) - communityKey should be null otherwise
    	if(this.communityKey != null) {
    		// This writes the field, so every later reload from this fragment also sends an empty
    		// type filter; community-scoped loads always include untyped announcements whatever
    		// the organization setting.
    		this.typeKeys = "";
    		includeAnnouncementsWithNoType = true;
    	}
    	
        this.getAnnouncementsTask = new GetAnnouncementsTask(getActivity(), asModal);
        // Args is an inner class of the task, hence the task.new syntax; the constructor argument
        // order matches the NetworkManager.getAnnouncements parameters used in doInBackground.
        GetAnnouncementsTask.Args args = this.getAnnouncementsTask.new Args(org.getTenantCode(), this.typeKeys, includeAnnouncementsWithNoType, this.communityKey, this.micrositeGroupTypeRouteDesignKey, this.sortOrder, this.maxResults);

        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        this.getAnnouncementsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    @Override
    public void setUpView()
    {
    	// Returns early when a result arrives after the fragment is detached or the organization
    	// is cleared.
    	if ((this.getApplicationManager().getSelectedOrg() == null) || (this.getActivity() == null)) {
            return;
        }
    	
    	// Store the latest set of announcements for use in other fragments (e.g., for user to view without returning here)
    	this.getApplicationManager().setAnnouncements(this.announcements);
    	
        // A successful response with null data passes the cast, so null is handled like an empty
        // list.
        if(this.announcements == null || this.announcements.isEmpty())
        {
            this.noItems.setVisibility(View.VISIBLE);
            this.listView.setVisibility(View.GONE);
        }
        else
        {
            // A fresh adapter is built for each load, backed by this same list object.
            this.listView.setAdapter(new AnnouncementsAdapter(AnnouncementsFragment.this.getActivity(), R.layout.announcements_list_item, this.announcements, this.getApplicationManager().getSelectedOrg()));
            this.listView.setVisibility(View.VISIBLE);
            this.noItems.setVisibility(View.GONE);
        }
    }

    protected void cancelTasks()
    {
        if(this.getAnnouncementsTask != null)
        {
            // cancel(true) may interrupt the network call, and onPostExecute is then skipped, so
            // the caller must remove any loading dialog, as onPause does.
            this.getAnnouncementsTask.cancel(true);
            this.getAnnouncementsTask = null;
        }
    }

    /**
     * Non-static inner task: it reads and writes the fragment's fields and calls getActivity
     * directly instead of holding its own copies.
     */
    public class GetAnnouncementsTask extends AsyncTask<GetAnnouncementsTask.Args, Void, NetworkResponse> {

        private Context context;
        /**
         * Also read by onPause to decide how a cancelled load is restarted.
         */
        private boolean asModal;

        public GetAnnouncementsTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (this.asModal) {
                // The "LoadingDialog" tag is what onPause and onPostExecute search for when
                // dismissing it.
                LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(GetAnnouncementsTask.Args... args) {
            // Only the first Args is read; getAnnouncements always passes exactly one.
            GetAnnouncementsTask.Args arg = args[0];
            return NetworkManager.getInstance().getAnnouncements(context, arg.tenantCode, arg.announcementTypeFilter, arg.includeAnnouncementsWithNoType, arg.communityKey, arg.micrositeGroupTypeRouteDesignKey, arg.sortOrder, arg.maxResults);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // If the fragment is detached there is nothing to update, and the refresh spinner is
            // left as it is.
            if (AnnouncementsFragment.this.getActivity() == null)
                return;

            LoadingDialog previous = (LoadingDialog) AnnouncementsFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            // Removed whether or not this load was modal, because the tag is shared;
            // commitAllowingStateLoss avoids an exception if the activity has already saved its
            // state.
            if (previous != null && previous.getActivity() != null) {
                AnnouncementsFragment.this.getActivity().getSupportFragmentManager().beginTransaction().remove(previous).commitAllowingStateLoss();
            }

            if (response.success) {
                try {
                    // If the cast or setUpView throws, the catch rebuilds the view from whatever
                    // list is held, so the screen still leaves its loading state.
                    AnnouncementsFragment.this.announcements = (ArrayList<Announcement>)response.data;
                    AnnouncementsFragment.this.setUpView();
                } catch (Exception e) {
                    AnnouncementsFragment.this.setUpView();
                }
            } else {
                // The server message is compared with the localized invalid-credentials string;
                // only that case asks the user to log in again, and the list is not rebuilt.
                if(!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && AnnouncementsFragment.this.getActivity() != null)  {
                    ((BaseActivity)(AnnouncementsFragment.this.getActivity())).promptForLogin(AnnouncementsFragment.this.getActivity());
                }
                else { //show warning and continue
                	Log.e(TAG, "GetAnnouncementsTask failed: " + response.message);
                	AnnouncementsFragment.this.setUpView();
                }        		
            }

            // Reached on every attached path, so the pull-to-refresh spinner is stopped after
            // modal loads too.
            AnnouncementsFragment.this.ptrLayout.setRefreshing(false);
        }

        /**
         * Value holder for one request's parameters, built on the main thread and read in
         * doInBackground.
         */
        public class Args {
        	public String tenantCode;
        	public String announcementTypeFilter;
        	public Boolean includeAnnouncementsWithNoType;
        	public String communityKey;
        	public String micrositeGroupTypeRouteDesignKey;
        	public String sortOrder;
        	public Integer maxResults;

        	public Args(String tenantCode, String announcementTypeFilter, Boolean includeAnnouncementsWithNoType, String communityKey, String micrositeGroupTypeRouteDesignKey, String sortOrder, Integer maxResults) {
                this.tenantCode = tenantCode;
                this.announcementTypeFilter = announcementTypeFilter;
                this.includeAnnouncementsWithNoType = includeAnnouncementsWithNoType;
                this.communityKey = communityKey;
                this.micrositeGroupTypeRouteDesignKey = micrositeGroupTypeRouteDesignKey;
                this.sortOrder = sortOrder;
                this.maxResults = maxResults;
            }
        }
    }

    /**
     * Renders each announcement as a row with its subject, creation date and body, and tags the
     * row with the announcement key.
     */
    private class AnnouncementsAdapter extends ArrayAdapter<Announcement> {
        private int resource;
        private Organization org;

        public AnnouncementsAdapter(Context context, int resource, ArrayList<Announcement> announcements, Organization org) {
            super(context, resource, announcements);
            this.resource = resource;
            this.org = org;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Announcement item = this.getItem(position);
            LinearLayout linearLayout;

            // A recycled row is reused as it is; a new row wraps the inflated item layout in a
            // LinearLayout, so the cast in the else branch matches rows built here.
            if (convertView == null) {
                linearLayout = new LinearLayout(this.getContext());
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(this.resource, linearLayout, true);
            } else {
                linearLayout = (LinearLayout)convertView;
            }

            TextView subjectView = (TextView)linearLayout.findViewById(R.id.announcementsItemTitle);
            TextView createdOnView = (TextView)linearLayout.findViewById(R.id.announcementsItemByline);
            TextView bodyView = (TextView)linearLayout.findViewById(R.id.announcementsItemBody);

            subjectView.setText(item.getSubject());
            // Titles use the organization's main color, the same color as the refresh spinner.
            subjectView.setTextColor(this.org.getMainColor());

            createdOnView.setText(item.getCreatedOn().toString("MMM d, yyyy"));
            bodyView.setText(Tools.convertHtml(item.getBody()));

            // This key tag is what onItemClick reads to find the tapped announcement.
            linearLayout.setTag(item.getAnnouncementKey());

            return linearLayout;
        }
    }
}
