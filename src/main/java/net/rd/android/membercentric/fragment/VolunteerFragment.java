/*
 * Shows the selected organization's volunteer opportunities in a list that switches between open
 * opportunities and the ones the user has applied to, with search, pull-to-refresh and a detail
 * screen on tap. onCreateView starts GetOpportunitiesTask, whose onPostExecute splits the response
 * into two lists sorted by start date and calls setUpView. setUpView copies the list for the
 * current mode into VolunteerAdapter and reapplies any open search query. hasLoaded keeps
 * setUpView idle until data exists, and reloadOnResume carries an interrupted load from onPause to
 * onResume. currentMode is shared by the radio buttons, setUpView and the adapter's row rendering.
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
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.VolunteerOpportunityDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.VolunteerOpportunity;

public class VolunteerFragment extends BaseFragment {
	private final static String TAG = "VolunteerFragment";
	
	private TextView noItems;
	private ListView listView;
	private SwipeRefreshLayout ptrLayout;
	private RadioButton myOpsButton;
	private RadioButton allOpsButton;
	/**
	 * Only opportunities marked active; one object can be in both this list and myOpportunities.
	 */
	private ArrayList<VolunteerOpportunity> availableOpportunities = new ArrayList<VolunteerOpportunity>();
	/**
	 * Only opportunities with a non-empty user application status, whether or not they are active.
	 */
	private ArrayList<VolunteerOpportunity> myOpportunities = new ArrayList<VolunteerOpportunity>();
	private VolunteerAdapter adapter;
	private MenuItem searchActionView = null;
	private Filter.FilterListener searchViewFilterListener = null;
	/**
	 * Holds "AvailableOpportunities" or "MyOpportunities"; setUpView treats any value other than
	 * "MyOpportunities" as the available list.
	 */
	private String currentMode = "AvailableOpportunities";
	private boolean reinitAdapter = false;
	/**
	 * Set true on the first successful response and never reset here; it also decides whether a
	 * resumed load shows the modal dialog.
	 */
	private boolean hasLoaded = false;
	private GetOpportunitiesTask getOpportunitiesTask;
	/**
	 * Set by onPause only when a load was still running, and cleared once onResume restarts it.
	 */
	private boolean reloadOnResume = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Organization org = getApplicationManager().getSelectedOrg();
		// With no organization or container, no load is started, so hasLoaded stays false and
		// every later setUpView call returns early.
		if (org == null || container == null) { return new View(getActivity()); }
		
		final View view = inflater.inflate(R.layout.volunteer_activity, container, false);
		noItems = (TextView)view.findViewById(R.id.volunteerNoItems);
		listView = (ListView)view.findViewById(R.id.volunteerListView);
		// The list and the message swap visibility on their own through the empty view; setUpView
		// also sets both explicitly.
		listView.setEmptyView(noItems);
		ptrLayout = (SwipeRefreshLayout)view.findViewById(R.id.ptr_layout);
		
		allOpsButton = (RadioButton)view.findViewById(R.id.volunteerButtonAll);
		allOpsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Clicking the already selected mode does nothing, so the list and any applied
				// filter stay as they are.
				if (!currentMode.equals("AvailableOpportunities")) {
					currentMode = "AvailableOpportunities";
					setUpView();
				}
			}
		});
		
		myOpsButton = (RadioButton)view.findViewById(R.id.volunteerButtonMine);
		myOpsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!currentMode.equals("MyOpportunities")) {
					currentMode = "MyOpportunities";
					setUpView();
				}
			}
		});
		
		this.searchViewFilterListener = new Filter.FilterListener() {
			public void onFilterComplete(int count) {
				// Only the message text changes here; it becomes visible through the list's empty
				// view when the filter leaves no rows.
				if (count == 0) {
					noItems.setText(R.string.VolunteerNoSearchItems);
				}
			}
		};

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is the opportunity key written in getView, so lookup goes by key rather
				// than by position, which the sponsorship header would shift.
				String key = view.getTag().toString();
				// The detail screen receives this copy of the filtered rows, so idx points into
				// it. If filtered holds keys A, B, C and the tapped row is tagged B, idx is 1.
				ArrayList<VolunteerOpportunity> items = new ArrayList<VolunteerOpportunity>(adapter.filtered);
				getApplicationManager().setVolunteerOpportunities(new ArrayList<VolunteerOpportunity>(items));
				
				int idx = -1;
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).getOpportunityKey().equals(key)) {
						idx = i;
						break;
					}
				}
				if (idx >= 0) {
					Intent intent = new Intent(getActivity(), VolunteerOpportunityDetailActivity.class);
					intent.putExtra("idx", idx);
					startActivity(intent);
				}
			}
		});
		
		this.ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// No modal dialog on refresh, because the swipe spinner already shows progress;
				// onPostExecute stops the spinner.
				getOpportunities(false);
			}
		});

		// The first load blocks the screen with the loading dialog until the response arrives.
		getOpportunities(true);
		
		FrameLayout frameLayout = configureSponsorship(inflater, org, null);
		if (frameLayout != null) {
			listView.addHeaderView(frameLayout);
		}

		return view;
	}
	
	@Override
	public void onPause() {
		// Only an unfinished load is remembered for onResume. Its dialog is removed here because
		// the cancelled task's onPostExecute will not run to remove it.
		if (this.getOpportunitiesTask != null && this.getOpportunitiesTask.getStatus() != AsyncTask.Status.FINISHED) {
			this.reloadOnResume = true;
			LoadingDialog loadingDialog = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (loadingDialog != null) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
			}
			if (this.ptrLayout != null) {
				this.ptrLayout.setRefreshing(false);
			}
		}
		// Runs on every pause, whether or not a load was active.
		cancelTasks();		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (this.reloadOnResume && this.listView != null) {
			// A load interrupted by onPause starts again here.
			this.reloadOnResume = false;
			// Shows the modal dialog only if nothing has been loaded yet; otherwise the existing
			// list stays visible during the reload.
			getOpportunities(!this.hasLoaded);
		}
		
		if (this.adapter != null) {
			// A sign-up or withdrawal on the detail screen replaces the opportunity in the list
			// saved on item click; the loaded lists take those replacements by key before the
			// shown list is rebuilt and any open query applied again.
			for (VolunteerOpportunity saved : getApplicationManager().getVolunteerOpportunities()) {
				for (ArrayList<VolunteerOpportunity> loaded : Arrays.asList(this.availableOpportunities, this.myOpportunities)) {
					for (int i = 0; i < loaded.size(); i++) {
						if (loaded.get(i).getOpportunityKey().equals(saved.getOpportunityKey())) {
							loaded.set(i, saved);
						}
					}
				}
			}
			setUpView();
		}
	}
	
	private void getOpportunities(boolean asModal) {
		Organization org = getApplicationManager().getSelectedOrg();
		
		this.getOpportunitiesTask = new GetOpportunitiesTask(this.getActivity(), asModal);
		// Args is an inner class of the task, so it needs a task instance to be created.
		GetOpportunitiesTask.Args args = this.getOpportunitiesTask.new Args(org.getTenantCode());
		// The thread pool executor lets this load run alongside other AsyncTasks instead of
		// queueing behind them on the serial executor.
		this.getOpportunitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}
	
	@Override
	public void setUpView() {
		if (getApplicationManager().getSelectedOrg() == null || getActivity() == null) { return; }
		
		if (!hasLoaded) {
			// Calls made before data exists, such as from onResume or a mode switch, are ignored
			// here; onPostExecute calls this method again once the lists are filled.
			Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
			return;
		}
		
		ArrayList<VolunteerOpportunity> items = null;
		int noItemsTextId = R.string.VolunteerNoUserItems;
		
		if (this.currentMode.equals("MyOpportunities")) {
			// A shallow copy of the list, so the adapter gets its own list while the opportunity
			// objects stay shared.
			items = (ArrayList<VolunteerOpportunity>)myOpportunities.clone();
			noItemsTextId = R.string.VolunteerNoUserItems;
		}
		else {
			items = (ArrayList<VolunteerOpportunity>)availableOpportunities.clone();
			noItemsTextId = R.string.VolunteerNoAvailableItems;
		}
		
		// An empty mode hides the list and leaves the adapter untouched, so it still holds the
		// previous rows until a non-empty list arrives.
		if (items.isEmpty()) {
			this.listView.setVisibility(View.GONE);
			this.noItems.setText(noItemsTextId);
			this.noItems.setVisibility(View.VISIBLE);
		}
		else {
			// reinitAdapter is cleared here and set nowhere in this code, so after the first call
			// the existing adapter is always refilled.
			if (this.adapter == null || this.reinitAdapter) {
				this.adapter = new VolunteerAdapter(getActivity(), 
						R.layout.volunteer_list_item, 
						items, 
						this.getApplicationManager().getSelectedOrg());
				listView.setAdapter(this.adapter);
				this.reinitAdapter = false;
			}
			else {
				// setItems resets the filtered rows to the full list, which is why any open query
				// is applied again below.
				this.adapter.setItems(items);
				this.adapter.notifyDataSetChanged();
			}
			
			// If a query is active, apply it to the new filter
			if (this.searchActionView != null && MenuItemCompat.isActionViewExpanded(this.searchActionView)) {
				SearchView searchView = (SearchView)MenuItemCompat.getActionView(this.searchActionView);
				if (this.adapter != null && this.adapter.getFilter() != null) {
					this.adapter.getFilter().filter(searchView.getQuery(), this.searchViewFilterListener);
				}
			}
			
			this.noItems.setVisibility(View.GONE);
			this.listView.setVisibility(View.VISIBLE);
		}
	}
	
	protected void cancelTasks() {
		if (this.getOpportunitiesTask != null) {
			// Passing true interrupts the background thread. A cancelled AsyncTask calls
			// onCancelled instead of onPostExecute.
			this.getOpportunitiesTask.cancel(true);
			// Cleared so onPause does not treat a finished or cancelled task as a pending load.
			this.getOpportunitiesTask = null;
		}
	}
	
	/**
	 * Loads the volunteer opportunities, optionally behind a loading dialog
	 *
	 */
	public class GetOpportunitiesTask extends AsyncTask<GetOpportunitiesTask.Args, Void, NetworkResponse> {
		private Context context;
		private boolean asModal;
		
		public GetOpportunitiesTask(Context context, boolean asModal) {
			super();
			this.context = context;
			this.asModal = asModal;
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			if (this.asModal) {
				// The "LoadingDialog" tag is the one onPause and onPostExecute look up to remove
				// the dialog.
				LoadingDialog
					.newInstance(getString(R.string.DialogMessageLoading))
					.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
			}
		}

		protected NetworkResponse doInBackground(Args... paramsArray) {
			// Only the first argument is used; getOpportunities always passes exactly one.
			Args params = paramsArray[0];
			return NetworkManager
					.getInstance()
					.getVolunteerOpportunities(this.context, params.tenantCode);
		}

		protected void onPostExecute(NetworkResponse rsp) {
			super.onPostExecute(rsp);
			// When the fragment is no longer attached, the method returns before touching any
			// view.
			if (getActivity() == null) {
				return;
			}
			LoadingDialog loadingDialog = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (loadingDialog != null && loadingDialog.getActivity() != null) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
			}
			if (rsp.success) {
				// Set before parsing, so even if parsing throws, the catch below still shows
				// whatever the lists hold.
				hasLoaded = true;
				
				try {
					// The data is expected to be a list of VolunteerOpportunity. A bad cast, or a
					// null start date in the comparator, lands in the catch.
					ArrayList<Object> list = (ArrayList<Object>)rsp.data;
					availableOpportunities.clear();
					for (Object item : list) {
						VolunteerOpportunity vo = (VolunteerOpportunity)item;
						// If it's active, put it in the current set
						if (vo.isActive()) {
							availableOpportunities.add(vo);
						}
					}
					
					myOpportunities.clear();
					for (Object item : list) {
						VolunteerOpportunity vo = (VolunteerOpportunity)item;
						// If it's a legit user app, add it to the user's set
						if (vo.getUserApplicationStatus() != null && vo.getUserApplicationStatus().length() > 0) {
							myOpportunities.add(vo);
						}
					}
					
				    Comparator<VolunteerOpportunity> voComparator = 
					        new Comparator<VolunteerOpportunity>() {
					    @Override
					    public int compare(VolunteerOpportunity b1, VolunteerOpportunity b2) 
					    {
					    	// Sorts by ascending start date, and it needs a non-null start date on
					    	// both sides.
					    	return b1.getStartDate().compareTo(b2.getStartDate());
					    }
					};
					Collections.sort(availableOpportunities, voComparator);
					Collections.sort(myOpportunities, voComparator);

					setUpView();
				}
				catch(Exception ex) {
					setUpView();
				}
			}
			else if (!rsp.success && rsp.message != null && rsp.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
				((BaseActivity)getActivity()).promptForLogin(getActivity());
			}
			else {
				// Failures other than invalid credentials keep the previously loaded lists and
				// just show them again.
				Log.e(TAG, "GetOpportunitiesTask failed: " + rsp.message);
				setUpView();	
			}
			
			// Reached by every response branch except the detached-fragment return, so the
			// pull-to-refresh spinner stops.
			ptrLayout.setRefreshing(false);
		}
		
		public class Args {
			public String tenantCode;
			
			public Args (String tenantCode) {
				this.tenantCode = tenantCode;
			}
		}
	}

	/**
	 * items is the unfiltered source, which the filter reads on a worker thread under the
	 * adapter's lock. filtered is what the list shows and what item clicks copy.
	 */
	private class VolunteerAdapter extends ArrayAdapter<VolunteerOpportunity> {        
		private int resource;
		private Filter filter;
		private Organization org;
		public ArrayList<VolunteerOpportunity> items;
		public ArrayList<VolunteerOpportunity> filtered;
		
		public VolunteerAdapter(Context context, int resource, ArrayList<VolunteerOpportunity> items, Organization org) {
			super(context, resource, items);
			this.resource = resource;
			this.org = org;
			// Copies of the passed list, so later changes to the fragment's lists do not reach the
			// adapter.
			this.items = new ArrayList<VolunteerOpportunity>(items);
			this.filtered = new ArrayList<VolunteerOpportunity>(items);
		}

		public void setItems(ArrayList<VolunteerOpportunity> items) {
			// Locked because performFiltering may be reading items on the filter thread at the
			// same time.
			synchronized(this) {
				this.items.clear();
				this.items.addAll(items);
			}
			// Drops any search result; the caller reapplies an active query afterwards.
			this.filtered.clear();
			this.filtered.addAll(items);
			
			this.clear();
			this.addAll(items);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;
			VolunteerOpportunity item = getItem(position);
			
			// New rows wrap the inflated layout in a LinearLayout, and recycled rows are cast back
			// to that type.
			if (convertView == null) {
				view = new LinearLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
				li.inflate(resource, view, true);
			} else {
				view = (LinearLayout)convertView;
			}

			TextView title = (TextView)view.findViewById(R.id.volunteerItemTitle);
			TextView byline = (TextView)view.findViewById(R.id.volunteerItemByline);
			TextView body = (TextView)view.findViewById(R.id.volunteerItemBody);

			title.setText(item.getTitle());
			title.setTextColor(this.org.getMainColor());
			
			String startDateString = item.getStartDate().toString("M/d/yyyy");
			String endDateString = null;
			// A year of 1 or less is treated as no end date, so the byline is either the start
			// date alone or "start - end".
			if (item.getEndDate() != null && item.getEndDate().getYear() > 1) {
				endDateString = item.getEndDate().toString("M/d/yyyy");
			}
			if (endDateString == null) {
				byline.setText(startDateString);
			} else {
				byline.setText(startDateString + " - " + endDateString);
			}
			
			// Reads the fragment's mode, so the same opportunity shows its application status in
			// one mode and its status plus free slots in the other.
			if (currentMode.equals("MyOpportunities")) {
				body.setText(item.getUserApplicationStatus());
			}
			else {
				String statusString = item.getOpportunityStatus();
				// Picks singular or plural: 1 gives "; 1 slot available", 3 gives "; 3 slots
				// available", appended after the opportunity status.
				if (item.getSpacesAvailable() == 1) {
					statusString += "; 1 slot available";
				}
				else {
					statusString += "; " + item.getSpacesAvailable() + " slots available";
				}
				body.setText(statusString);
			}
		
			view.setTag(item.getOpportunityKey());
			
			return view;
		}
		
		@Override
		public Filter getFilter() {
			// Created on first use and reused afterwards, so all queries go through one filter.
			if (this.filter == null) {
				this.filter = new VolunteerFilter();
			}
			
			return this.filter;
		}
		
		private class VolunteerFilter extends Filter {
			@Override
    		protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();

	            // A null or empty query skips matching and returns the full list.
	            if (prefix != null && prefix.toString().length() > 0) {
	            	String filterText = prefix.toString().toLowerCase();

	            	ArrayList<VolunteerOpportunity> filtered = new ArrayList<VolunteerOpportunity>();
	            	ArrayList<VolunteerOpportunity> iterable = new ArrayList<VolunteerOpportunity>();
	            	// The snapshot is taken under the lock, so the matching loop runs without
	            	// holding it.
	            	synchronized(VolunteerAdapter.this) {
	            		iterable.addAll(items);
	            	}
	            	
	            	int len = iterable.size();
	                for (int i = 0; i < len; i++) {
	                    VolunteerOpportunity item = iterable.get(i);
	                    // Case-insensitive substring match on title or description; the query
	                    // "park" matches the title "City Park Cleanup".
	                    if (item.getTitle().toLowerCase().contains(filterText) || 
	            			item.getDescription().toLowerCase().contains(filterText)) {
	                    	filtered.add(item);
	                    }
	                }

	                results.count = filtered.size();
	                results.values = filtered;	                
	            } else {
	            	synchronized(VolunteerAdapter.this) {
	                    // This is the items list object itself, not a copy, so after
	                    // publishResults filtered and items are the same list.
	                    results.values = items;
	                    results.count = items.size();
	                }
                }
                return results;
            }
			
			@Override
		    protected void publishResults(CharSequence prefix, FilterResults results) {
				// Runs on the UI thread. It replaces filtered and rebuilds the adapter's own rows
				// from it.
				filtered = (ArrayList<VolunteerOpportunity>)results.values;

		        // Let the adapter know about the updated list
		        notifyDataSetChanged();
		        clear();
		        
		        int len = filtered.size(); 
		        for (int i = 0; i < len; i++) {
		           	add(filtered.get(i));
		        } 
		        notifyDataSetInvalidated();
		    }
		}
	}
	
	/**
	 * Main menu functions
	 */
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Reuses the discussion list menu; its search item is the one wired up below.
		menuInflater.inflate(R.menu.discussions_list, menu);

		try {
			this.searchActionView = menu.findItem(R.id.search);
			SearchView searchView = (SearchView)MenuItemCompat.getActionView(this.searchActionView);
			if (searchView != null) {
				searchView.setQueryHint(this.getString(R.string.MenuItemSearch));
				// Submitting filters with the listener that sets the no-results text, then hides
				// the keyboard.
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						if (adapter != null && adapter.getFilter() != null) {
							adapter.getFilter().filter(query, searchViewFilterListener);
							InputMethodManager imm = (InputMethodManager)getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
						}
						return true;
					}
					@Override
					public boolean onQueryTextChange(String prefix) {
						// Typing does not filter; only clearing the query restores the full list.
						if (prefix.length() == 0 && adapter != null && adapter.getFilter() != null) {
							adapter.getFilter().filter(prefix);
						}
						return false;
					}
					
				});
			}
			
			MenuItemCompat.setOnActionExpandListener(this.searchActionView, new MenuItemCompat.OnActionExpandListener() {
				@Override
			    public boolean onMenuItemActionCollapse(MenuItem item) {
					if (adapter != null && adapter.getFilter() != null) {
						// Collapsing the search item clears the query's effect by filtering with
						// an empty string, which brings back every row.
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
		catch (Exception ex) {
			Log.e(TAG, "Unable to set up search view: " + ex.getMessage());
			// When the exception has no message, the log line alone would say nothing, so the
			// stack trace is printed as well.
			if (ex.getMessage() == null) {
				ex.printStackTrace();
			}
		}

		super.onCreateOptionsMenu(menu, menuInflater);
	}
}
