/*
 * Shows the selected organization's people in one list with two modes: cached contacts, narrowed
 * locally by the search box, and a member directory fetched by a network search for each submitted
 * query. Loads run in GetContactsTask, which records the mode it was started in, stores its
 * results in contacts or directoryResults, and renders them through setUpView only if that mode is
 * still shown. setUpView sorts displayPeople by last then first name and rebuilds PeopleAdapter,
 * whose filter keeps a full copy of the list and rewrites the visible rows from it. Until the
 * options menu creates the search item, code that reads its query treats the query as absent.
 * Pausing cancels any load, and resuming restarts one that was running.
 */
package net.rd.android.membercentric.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.QRCodeActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;
import net.rd.android.membercentric.util.Tools;

public class PeopleFragment extends BaseFragment {
	
	private static final String TAG = "PeopleFragment";
	
	private SwipeRefreshLayout ptrLayout;
	private TextView noItems;
	
	private RadioButton contactsButton;
	private RadioButton directoryButton;
	
	private ListView listView;
	private FrameLayout helpPopup;
	private TextView helpPopupText;
	private PeopleAdapter adapter;
	private Filter.FilterListener filterListener;
	/**
	 * Search item from the options menu; it stays null until onCreateOptionsMenu runs, so callers
	 * check it and its action view before use.
	 */
	private MenuItem searchActionView = null;
	/**
	 * Last contacts and directory results, each a copy of a task's response, so filtering or
	 * sorting the shown list leaves them unchanged.
	 */
	private ArrayList<Person> contacts = new ArrayList<Person>();
	private ArrayList<Person> directoryResults = new ArrayList<Person>();
	/**
	 * List currently handed to the adapter; reassigned on each mode switch and on each load for
	 * the mode being shown.
	 */
	private ArrayList<Person> displayPeople = new ArrayList<Person>();
	private boolean isContactsMode = true;
	/**
	 * Set by the first directory query submission; decides whether an empty directory list shows
	 * the no-results text or nothing.
	 */
	private boolean hasSearched = false;
	/**
	 * Query of the last directory search started, compared in switchToDirectoryMode to decide
	 * whether returning to the directory needs a new search.
	 */
	private String lastSearchTerm = "";
	
	private SearchView searchView = null;
	private GetContactsTask getContactsTask;
	/**
	 * Saved by onPause when a load was running: whether to reload, whether that load was modal,
	 * and which mode it was for.
	 */
	private boolean resumeLoad = false;
	private boolean resumeModal = false;
	private boolean resumeForContacts = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the search item this fragment reads
		// is never created.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Organization org = getApplicationManager().getSelectedOrg();
		// With no selected organization a blank view is returned and none of the view fields below
		// are assigned.
		if (org == null || container == null) return new View(getActivity());
		
		final View view = inflater.inflate(R.layout.people_activity, container, false);
        
        ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        noItems = (TextView) view.findViewById(R.id.peopleNoItems);
        contactsButton = (RadioButton) view.findViewById(R.id.peopleButtonContacts);
		directoryButton = (RadioButton) view.findViewById(R.id.peopleButtonDirectory);
		listView = (ListView) view.findViewById(R.id.peopleListView);
		helpPopup = (FrameLayout) view.findViewById(R.id.helpPopup);
		helpPopupText = (TextView) view.findViewById(R.id.helpPopupText);
		helpPopupText.setText(Tools.convertHtml(getString(R.string.QRCodePeopleHelpText)));
        
   
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	if (getActivity() == null) return;
            	
            	// Each row's tag is the person's id, set in getView; a view whose tag is null or
            	// empty shows an error toast instead of opening a profile.
            	String contactKey = (String) view.getTag();
            	if (contactKey != null && contactKey.length() > 0) {
            		InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
            		imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);
            		
            		Intent intent = new Intent(getActivity(), UserProfileActivity.class);
            		intent.putExtra("ContactKey", contactKey);
            		startActivity(intent);
            	} else {
            		Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadProfile), Toast.LENGTH_LONG).show();
            	}
            }
        });
        
		ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {	
			@Override
			public void onRefresh() {
				// In contacts mode the search box is collapsed first, which through the collapse
				// listener clears the local filter. In directory mode the query is kept, because
				// getPeople reads it to repeat the search.
				if (isContactsMode && searchActionView != null && MenuItemCompat.getActionView(searchActionView) != null) {
					MenuItemCompat.collapseActionView(searchActionView);
				}
				// No dialog, since the swipe spinner already shows progress; true is passed on as
				// forceRefresh.
				PeopleFragment.this.getPeople(false, true);
			}
		});
		
		ptrLayout.setColorSchemeColors(org.getMainColor());
		
		contactsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchToContactsMode(true);
			}
		});
		
		directoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchToDirectoryMode();
			}
		});
		
		// Shared by every filter call, so an empty result swaps the list for the no-results text.
		filterListener = new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				if (count == 0) {
					noItems.setText(R.string.PeopleNoResults);
					noItems.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					noItems.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// Sets the mode without rendering, since nothing is loaded yet, then starts the first
		// contacts load with a dialog and without forcing a refresh.
		switchToContactsMode(false);
		getPeople(true, false);
		
		// The header is added here, before setUpView attaches any adapter to this list.
		FrameLayout sponsorshipView = super.configureSponsorship(inflater, org, null);
		if (sponsorshipView != null) listView.addHeaderView(sponsorshipView);
		
		return view;
	}
	
	@Override
	public void onPause() {
		// The pending load is cancelled when the fragment pauses. A running one is remembered, its
		// dialog and spinner are cleared, and onResume starts it again.
		if (getContactsTask != null && getContactsTask.getStatus() == AsyncTask.Status.RUNNING) {
			resumeLoad = true;
			resumeModal = getContactsTask.asModal;
			resumeForContacts = getContactsTask.forContacts;
			// A cancelled AsyncTask skips onPostExecute, so the dialog it would have removed is
			// removed here; commitAllowingStateLoss lets the removal go through after state has
			// been saved.
			LoadingDialog dlg = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (dlg != null && dlg.getActivity() != null) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(dlg).commitAllowingStateLoss();
			}
			ptrLayout.setRefreshing(false);
		}
		cancelTasks();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (resumeLoad) {
			resumeLoad = false;
			// Only the mode the load was for is restarted. A modal load never forces a contacts
			// refresh; pull-to-refresh (non-modal) and directory searches always do.
			if (resumeForContacts == isContactsMode) {
				// For example, a modal contacts load resumes as getPeople(true, false), a modal
				// directory search as getPeople(true, true), and a pull-to-refresh as
				// getPeople(false, true).
				getPeople(resumeModal, !resumeModal || !isContactsMode);
			}
		}
	}

	@Override
	public void setUpView() {
		if (getActivity() == null) return;
		
		// With fake data on, whatever was loaded is replaced by generated contacts on every
		// render.
		if (getApplicationManager().getUseFakeData()) {
			displayPeople = Tools.createFakeContacts();
		}
		
		// Null counts as empty; it arrives here when a successful response carries no list.
		if (displayPeople == null || displayPeople.isEmpty()) {
			if (isContactsMode) {
				noItems.setText(R.string.PeopleNoContacts);
				noItems.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else if (hasSearched) {
				noItems.setText(R.string.PeopleNoResults);
				noItems.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				if (searchView != null) searchView.clearFocus();
			} else {
				noItems.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
			}
			
		} else {
			// Sorts displayPeople in place, then builds a new adapter over it, so any filter on
			// the previous adapter is dropped; switchToContactsMode re-applies the query
			// afterwards.
			Collections.sort(displayPeople, new PersonComparator());
			adapter = new PeopleAdapter(getActivity(), R.layout.people_list_item, displayPeople, getApplicationManager().getSelectedOrg());
			listView.setAdapter(adapter);
			listView.setVisibility(View.VISIBLE);
			noItems.setVisibility(View.GONE);
		}
		
		// Shown once per tenant code: the flag is saved before the popup appears, so it stays
		// hidden later even if never tapped.
		if (!PreferencesManager.getHasSeenQrCodeHelpText(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode())) {
			PreferencesManager.setHasSeenQrCodeHelpText(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode(), true);
			helpPopup.setAlpha(0);
			helpPopup.setVisibility(View.VISIBLE);
			ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(helpPopup, View.ALPHA, 0, 1);
			// Slides in from 200 pixels to the right while fading in; the click handler plays the
			// reverse and hides the view only when that animation ends.
			ObjectAnimator popupAnim = ObjectAnimator.ofFloat(helpPopup, View.TRANSLATION_X, 200, 0);
			AnimatorSet set = new AnimatorSet();
			set.playTogether(fadeAnim, popupAnim);
			set.start();
			
			helpPopup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(helpPopup, View.ALPHA, 1, 0);
					ObjectAnimator popupAnim = ObjectAnimator.ofFloat(helpPopup, View.TRANSLATION_X, 0, 200);
					AnimatorSet set = new AnimatorSet();
					set.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {}
						@Override
						public void onAnimationRepeat(Animator animation) {}
						@Override
						public void onAnimationEnd(Animator animation) {
							helpPopup.setVisibility(View.GONE);
						}
						@Override
						public void onAnimationCancel(Animator animation) {}
					});
					set.playTogether(fadeAnim, popupAnim);
					set.start();
				}
			});
		}
	}
	
	private void getPeople(boolean showDialog, boolean forceRefresh) {
		if (getActivity() == null) return;
		
		Organization org = getApplicationManager().getSelectedOrg();
		
		// The task records the current mode when it is built, and that mode later picks the cache
		// its results go to.
		getContactsTask = new GetContactsTask(getActivity(), showDialog);
		
		if (!isContactsMode) {
			String searchKey = null;

			if (searchActionView != null && MenuItemCompat.getActionView(searchActionView) != null) {
				searchView = ((SearchView) MenuItemCompat.getActionView(searchActionView));
				searchKey = searchView.getQuery().toString();
			}
			
			// An empty or unreadable query shows a toast and stops the swipe spinner without
			// searching.
			if (searchKey == null || searchKey.length() == 0) {
				Toast.makeText(getActivity(), getString(R.string.DirectorySearchFieldEmpty), Toast.LENGTH_SHORT).show();
				ptrLayout.setRefreshing(false);
			} else {
				if (searchView != null) searchView.clearFocus();
				// Recorded before the search runs, so switchToDirectoryMode treats this query as
				// already searched.
				lastSearchTerm = searchKey;
				// Only tenant code, query and forceRefresh vary; the other directory options are
				// always false or null here.
				GetContactsTask.Args args = getContactsTask.new Args(org.getTenantCode(), searchKey, false, null, false, false, null, false, false, forceRefresh);
				getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
			}
			
		} else {
			// A null search key makes doInBackground fetch contacts rather than search the
			// directory.
			GetContactsTask.Args args = getContactsTask.new Args(org.getTenantCode(), null, false, null, false, false, null, false, false, forceRefresh);
			getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		}
	}
	
	private void switchToContactsMode(boolean doApply) {
		isContactsMode = true;
		
		// With doApply false only the flag changes, as during view creation before anything is
		// loaded.
		if (doApply) {
			// Shows a copy of the cached contacts, so clearing and refilling the adapter's list
			// leaves the cache as it was.
			displayPeople = new ArrayList<Person>(contacts);
			setUpView();
		}
		
		if (adapter == null || searchActionView == null  || MenuItemCompat.getActionView(searchActionView) == null) return;
		
		try {
			// Expanding the search item and filtering with its current text re-applies a query
			// typed earlier to the rebuilt list.
			MenuItemCompat.expandActionView(searchActionView);
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
			adapter.getFilter().filter(searchView.getQuery(), filterListener);
		} catch (Exception e) {
			Log.e(TAG, "Could not re-filter contacts list: " + e.getMessage());
			if (e.getMessage() == null) e.printStackTrace();
		}
	}
	
	private void switchToDirectoryMode() {
		isContactsMode = false;
		
		try {
			// Cleared so that a missing action view leaves no search view from an earlier call.
			searchView = null;
			if (searchActionView != null  && MenuItemCompat.getActionView(searchActionView) != null) {
				MenuItemCompat.expandActionView(searchActionView);
				searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
			}
			
			// Example: last search "smith" with "jones" now typed starts a new modal search;
			// "smith" or an empty box shows the cached directory results instead.
			if (searchView != null && !searchView.getQuery().toString().equals(lastSearchTerm) && searchView.getQuery().length() != 0) {
				
				getPeople(true, true);
			
			} else {
				displayPeople = new ArrayList<Person>(directoryResults);
				setUpView();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error caught in switchToDirectoryMode(): " + e.getMessage());
			if (e.getMessage() == null) e.printStackTrace();
		}
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.people, menu);
		
		try {
			searchActionView = menu.findItem(R.id.search);
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
			
			if (searchView != null) {
				searchView.setQueryHint(getString(R.string.MenuItemSearch));
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String newText) {
						// Contacts are narrowed locally; a directory submission goes to the
						// network and marks that a search has happened.
						if (isContactsMode) {
							if (adapter != null && adapter.getFilter() != null) adapter.getFilter().filter(newText, filterListener);
						} else {
							hasSearched = true;
							getPeople(true, true);
						}
						
						InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);
						return true;
					}
					@Override
					public boolean onQueryTextChange(String newText) {
						// Only clearing the box is handled, restoring the full list in either
						// mode; other typing waits for submit. Returning false leaves SearchView's
						// default handling in place.
						if (newText.length() == 0 && adapter != null && adapter.getFilter() != null) {
							adapter.getFilter().filter(newText, filterListener);
						}
						return false;
					}
				});
			}
			
			MenuItemCompat.setOnActionExpandListener(searchActionView, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}
				
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Collapsing the search clears any filter so the full list returns.
					if (adapter != null && adapter.getFilter() != null) adapter.getFilter().filter("", filterListener);
					return true;
				}
			});
			
		} catch (Exception e) {
			Log.e(TAG, "Unable to set up search view: " + e.getMessage());
			if (e.getMessage() == null) e.printStackTrace();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.qrAdd) {
			// The first-run help popup is hidden at once when the QR action is used.
			helpPopup.setVisibility(View.GONE);
			Intent intent = new Intent(getActivity(), QRCodeActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	protected void cancelTasks() {
		if (getContactsTask != null) {
			// cancel(true) may interrupt the background call, and a cancelled task does not run
			// onPostExecute; nulling the field stops onPause from seeing it again.
			getContactsTask.cancel(true);
			getContactsTask = null;
		}
	}
	
	/**
	 * Comparator for sorting list of people by last name then first name 
	 */
	private class PersonComparator implements Comparator<Person> {
		@Override
		public int compare(Person person1, Person person2) {
			String lName1 = person1.getLastName();
			String lName2 = person2.getLastName();
			
			// Case is ignored at both levels: "smith, Ann" sorts before "Smith, bob" because the
			// last names tie and "ann" comes before "bob".
			if (lName1.compareToIgnoreCase(lName2) == 0) {
				String fName1 = person1.getFirstName();
				String fName2 = person2.getFirstName();
				
				return fName1.compareToIgnoreCase(fName2);
				
			} else {
				return lName1.compareToIgnoreCase(lName2);
			}
		}
	}

	/**
	 * Runs one contacts fetch or directory search off the UI thread and applies the result back on
	 * the UI thread.
	 */
	public class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse> {
		private Context context;
		private boolean asModal;
		private boolean forContacts;
		
		public GetContactsTask(Context context, boolean asModal) {
			super();
			this.context = context;
			this.asModal = asModal;
			// Captures the mode at creation; onPause uses it to decide which mode to restart, and
			// onPostExecute to pick the cache.
			this.forContacts = isContactsMode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only modal loads show a dialog, tagged so onPostExecute and onPause can find and
			// remove it; its text follows the current mode.
			if (getActivity() == null || !asModal) return;
			if (isContactsMode) {
				LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
			} else {
				LoadingDialog.newInstance(getString(R.string.DialogMessageSearching)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
			}
		}

		@Override
		protected NetworkResponse doInBackground(Args... params) {
			Args args = params[0];
			NetworkResponse response;
			// A null key fetches contacts, a non-empty key searches the directory, and an empty
			// key yields a failed response carrying the empty-field message without any network
			// call.
			if (args.searchKey == null) {
				response = NetworkManager.getInstance().getContacts(context, args.tenantCode, false, args.forceRefresh);
			} else if (args.searchKey.length() > 0){
				response = NetworkManager.getInstance().searchDirectory(context, args.tenantCode, args.searchKey, args.searchAllAddresses,
						args.memberStatus, args.searchOnlyCompanies, args.overrideOptOut, args.contactStatusCode, args.includeMiddleName, args.limitToAcceptedTerms);
			} else {
				response = new NetworkResponse(false, getString(R.string.DirectorySearchFieldEmpty));
			}
			return response;
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			if (getActivity() == null) return;
			
			// The dialog is removed whatever the outcome.
			LoadingDialog loadingDialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (loadingDialog != null && loadingDialog.getActivity() != null) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
			}
			
			if (response.success) {
				try {
					// Any exception in this block, including a failed cast, falls back to
					// re-rendering whatever displayPeople already holds.
					ArrayList<Person> people = (ArrayList<Person>)response.data;
					if (people != null) {
						// The mode at the time the task was created picks the cache, so a mode
						// switch mid-request does not move results into the other list.
						if (forContacts) {
							contacts = new ArrayList<Person>(people);
						} else {
							directoryResults = new ArrayList<Person>(people);
						}
					}
					// Shown only while the mode it was asked for is still shown.
					if (forContacts == isContactsMode) {
						// A null list is shown too; setUpView treats it as empty.
						displayPeople = people;
						setUpView();
					}
				} catch (Exception e) {
					setUpView();
				}
				
			} else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
				((BaseActivity)getActivity()).promptForLogin(getActivity());
			} else {
				// Any other failure is logged and the current list is rendered again, which may
				// show an empty-state message.
				Log.e(TAG, "GetContactsTask failed: " + response.message);
				setUpView();
			}
			
			// Runs for every outcome, including the login prompt.
			ptrLayout.setRefreshing(false);
		}

		/**
		 * Request parameters handed from getPeople to doInBackground and passed to NetworkManager
		 * unchanged; the contacts fetch uses only tenantCode and forceRefresh.
		 */
		public class Args {
			public String tenantCode;
			public String searchKey;
			public boolean searchAllAddresses;
			public String memberStatus;
			public boolean searchOnlyCompanies;
			public boolean overrideOptOut;
			public String contactStatusCode;
			public boolean includeMiddleName;
			public boolean limitToAcceptedTerms;
			public boolean forceRefresh;
			
			public Args(String tenantCode, String searchKey, boolean searchAllAddresses, String memberStatus,
					boolean searchOnlyCompanies, boolean overrideOptOut, String contactStatusCode, boolean includeMiddleName, boolean limitToAcceptedTerms, boolean forceRefresh) {
				this.tenantCode = tenantCode;
				this.searchKey = searchKey;
				this.searchAllAddresses = searchAllAddresses;
				this.memberStatus = memberStatus;
				this.searchOnlyCompanies = searchOnlyCompanies;
				this.overrideOptOut = overrideOptOut;
				this.contactStatusCode = contactStatusCode;
				this.includeMiddleName = includeMiddleName;
				this.limitToAcceptedTerms = limitToAcceptedTerms;
				this.forceRefresh = forceRefresh;
			}
		}
	}
	
	/**
	 * List adapter showing each person's name and photo, with a filter over the full list.
	 */
	private class PeopleAdapter extends ArrayAdapter<Person> {
		private int resource;
		private Filter filter;
		
		public ArrayList<Person> items;
		public ArrayList<Person> filtered;
		
		/**
		 * items is a shallow clone kept as the full set every filter starts from; filtered and the
		 * adapter's own list start as the passed list, which publishResults clears and refills.
		 */
		public PeopleAdapter(Context context, int resource, ArrayList<Person> items, Organization org) {
			super(context, resource, items);
			this.resource = resource;
			this.filtered = items;
			this.items = (ArrayList<Person>) items.clone();
			this.filter = new PeopleFilter();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			Person person = getItem(position);
			
			// New rows wrap the inflated layout in a LinearLayout; recycled rows are reused as
			// they are.
			if (convertView == null) {
				LinearLayout layout = new LinearLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(inflater);
				vi.inflate(resource, layout, true);
				view = layout;
			} else {
				view = (LinearLayout) convertView;
			}

			final RoundedImageView photo = (RoundedImageView) view.findViewById(R.id.photo);
			final TextView nameTV = (TextView) view.findViewById(R.id.name);

			// Handle Name
			String firstName = person.getFirstName();
			String lastName = person.getLastName();
			String name = "";
			
			// Example: "Ann" and "Lee" give "Ann Lee", only "Lee" gives "Lee", and two empty names
			// leave the row blank.
			if (firstName.length() > 0 && lastName.length() > 0) {
				name = firstName + " " + lastName;
			} else if (firstName.length() > 0) {
				name = firstName;
			} else if (lastName.length() > 0) {
				name = lastName;
			}
			
			nameTV.setText(name);
			
			// Photos appear only in contacts mode; directory rows hide the image.
			if (isContactsMode) {
				// Handle Pic
				String photoUrl = person.getPhotoUrl();
				// The literal text "null" is treated like a missing URL.
				if (photoUrl != null && photoUrl.length() > 0 && !photoUrl.equals("null")) {
					// Company images are fitted uncropped with square corners; people are cropped
					// to a circle.
					if (person.isCompany()) {
						photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						photo.setOval(false);
					} else {
						photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
						photo.setOval(true);
					}
					Picasso.with(getActivity()).load(photoUrl).placeholder(R.drawable.nophoto).into(photo);
					photo.setVisibility(View.VISIBLE);
				} else {
					// Cancels any pending load for a recycled row so an earlier photo does not
					// land on it.
					Picasso.with(getActivity()).cancelRequest(photo);
					photo.setImageResource(R.drawable.nophoto);
				}
			} else {
				photo.setVisibility(View.GONE);
			}
			// onItemClick reads this tag as the profile key.
			view.setTag(person.getId());
			return view;
		}
		
		@Override
		public Filter getFilter() {
			if (filter == null) {
				filter = new PeopleFilter();
			}
			return filter;
		}

		private class PeopleFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Matching lowercases the query and keeps each person whose toString() contains it
				// as a substring.
				String prefix = constraint.toString().toLowerCase();
				FilterResults results = new FilterResults();
				
				// An empty query returns the full clone.
				if (prefix == null || prefix.toString().length() <= 0) {
					synchronized (this) {
						results.values = items;
						results.count = items.size();
					}
				} else {
					ArrayList<Person> matches = new ArrayList<Person>();
					ArrayList<Person> list = new ArrayList<Person>();
					
					// Copies under the filter's lock, since performFiltering runs on a worker
					// thread.
					synchronized (this) {
						list.addAll(items);
					}
					
					int count = list.size();
					for (int i = 0; i < count; i++) {
						Person person = list.get(i);
						if (person.toString().contains(prefix)) {
							matches.add(person);
						}
					}
					results.values = matches;
					results.count = matches.size();
				}
		
				return results;
			}
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread; clear and add rewrite the adapter's own list while items
				// stays whole for the next filter.
				filtered = (ArrayList<Person>) results.values;
				notifyDataSetChanged();
				clear();
				int count = filtered.size();
				for (int i = 0; i < count; i++) {
					add(filtered.get(i));
				}
				notifyDataSetInvalidated();
			}
		}
	}
}
