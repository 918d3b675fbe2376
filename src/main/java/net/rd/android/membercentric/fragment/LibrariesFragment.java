/*
 * Shows the selected organization's libraries: three fixed collection rows (Latest, Favorite, My)
 * and one row for each library that has entries, each opening another activity on tap.
 * onCreateView inflates the layout and calls getLibraries, whose GetLibrariesTask fetches the list
 * off the main thread, stores it in the libraries field, sets hasLoaded and calls setUpView to
 * rebuild every row. onPause cancels a running task and sets reloadOnResume so that onResume
 * starts it again. The action bar search view hides library rows by name through filterItems, and
 * setUpView reapplies the filter after each rebuild.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.LibraryCollectionActivity;
import net.rd.android.membercentric.activity.LibraryEntriesActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Library;
import net.rd.android.membercentric.model.Organization;

public class LibrariesFragment extends BaseFragment {
	// region Private Fields
	private static final String TAG = "LibrariesFragment";
	private LinearLayout collectionsContainer;
	private LinearLayout collectionsItemsContainer;
	private LinearLayout librariesContainer;
	private LinearLayout librariesItemsContainer;
	private SwipeRefreshLayout ptrLayout;
	/**
	 * Menu item holding the search view; it stays null until onCreateOptionsMenu runs, so
	 * setUpView checks it before reading a query.
	 */
	private MenuItem searchActionView = null;
	private ScrollView scrollView;
	/**
	 * Filled only by the task's onPostExecute and set to null on any failure; setUpView removes
	 * zero-entry libraries from this list in place, so row i of librariesItemsContainer is library
	 * i, which filterItems relies on.
	 */
	private ArrayList<Library> libraries;
	/**
	 * Set true by the first successful response; until then setUpView does nothing, and onResume
	 * uses it to decide whether a restarted load shows the modal dialog.
	 */
	private boolean hasLoaded = false;
	/**
	 * Set by onPause when it cancels a running load, and cleared by onResume when it starts the
	 * load again.
	 */
	private boolean reloadOnResume = false;
	// endregion

	// region Events
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the search item is never wired.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Organization selectedOrg = getApplicationManager().getSelectedOrg();

		// Without an activity, an organization or a parent, nothing can be inflated or colored, so
		// a blank view is returned and no load is started.
		if (getActivity() == null || selectedOrg == null || container == null) {
			return new View(getActivity());
		}

		View view = inflater.inflate(R.layout.libraries_activity, container, false);

		ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
		scrollView = (ScrollView) view.findViewById(R.id.scrollView);

		collectionsContainer = (LinearLayout) view.findViewById(R.id.collectionsContainer);
		collectionsItemsContainer = (LinearLayout) view.findViewById(R.id.collectionsItemsContainer);

		librariesContainer = (LinearLayout) view.findViewById(R.id.librariesContainer);
		librariesItemsContainer = (LinearLayout) view.findViewById(R.id.librariesItemsContainer);

		ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh loads without the modal dialog because the refresh spinner
				// already shows progress.
				getLibraries(false);
			}
		});

		ptrLayout.setColorSchemeColors(selectedOrg.getMainColor());

		// Call the web service to load the libraries
		getLibraries(true);

		// Configure the sponsorship view if needed
		FrameLayout sponsorshipView = super.configureSponsorship(inflater, selectedOrg, null);
		// configureSponsorship returns null when there is nothing to sponsor; otherwise the view
		// goes in at index 0 so it sits above the lists.
		boolean sponsorshipReady = sponsorshipView != null;

		if (sponsorshipReady) {
			LinearLayout frame = (LinearLayout) view.findViewById(R.id.libraryListParentContainer);
			frame.addView(sponsorshipView, 0);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilds the rows from the current libraries on each resume; before the first load
		// finishes it returns at once.
		setUpView();

		// A load cancelled by onPause is started again here.
		if (reloadOnResume) {
			reloadOnResume = false;
			// Example: paused during the first load, hasLoaded is still false, so the reload shows
			// the dialog again; paused during a later pull-to-refresh, it reloads without one.
			getLibraries(!hasLoaded);
		}
	}

	@Override
	public void onPause() {
		// A cancelled AsyncTask never reaches onPostExecute, so the dialog and the refresh spinner
		// it would have cleared are cleared here instead.
		if (getLibrariesTask != null && getLibrariesTask.getStatus() == AsyncTask.Status.RUNNING && getActivity() != null) {
			reloadOnResume = true;
			LoadingDialog dialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (dialog != null && dialog.getActivity() != null) {
				// commitAllowingStateLoss lets the removal go through even if the activity's state
				// has already been saved.
				getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
			}
			ptrLayout.setRefreshing(false);
		}
		// Runs whether or not a task is running and drops the reference, so the next getLibraries
		// call builds a new task.
		cancelTasks();

		super.onPause();
	}
	// endregion

	// region Private Methods
	@Override
	public void setUpView() {
		if (getActivity() == null) return;

		if (!hasLoaded) {
			Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
			return;
		}

		// Always configure the view for collections
		collectionsContainer.setVisibility(View.VISIBLE);
		// Clearing first keeps repeated setUpView calls from adding the three collection rows
		// again.
		collectionsItemsContainer.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Latest
		LinearLayout collectionLayout = (LinearLayout) inflater.inflate(R.layout.libraries_list_item_collection, collectionsItemsContainer, false);
		TextView collectionLabel = (TextView) collectionLayout.findViewById(R.id.label);
		collectionLabel.setText(R.string.LibrariesCollectionLatest);
		collectionLabel.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());
		collectionLayout.setFocusable(true);
		// The tag is what the click handler sends as the "CollectionType" extra, so it must match
		// the collection names LibraryCollectionActivity expects.
		collectionLayout.setTag("Latest");
		collectionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), LibraryCollectionActivity.class);
				intent.putExtra("CollectionType", view.getTag().toString());
				startActivity(intent);
			}
		});
		collectionsItemsContainer.addView(collectionLayout);

		// Favorite
		collectionLayout = (LinearLayout) inflater.inflate(R.layout.libraries_list_item_collection, collectionsItemsContainer, false);
		collectionLabel = (TextView) collectionLayout.findViewById(R.id.label);
		collectionLabel.setText(R.string.LibrariesCollectionFavorite);
		collectionLabel.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());
		collectionLayout.setFocusable(true);
		collectionLayout.setTag("Favorite");
		collectionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), LibraryCollectionActivity.class);
				intent.putExtra("CollectionType", view.getTag().toString());
				startActivity(intent);
			}
		});
		collectionsItemsContainer.addView(collectionLayout);

		// My
		collectionLayout = (LinearLayout) inflater.inflate(R.layout.libraries_list_item_collection, collectionsItemsContainer, false);
		collectionLabel = (TextView) collectionLayout.findViewById(R.id.label);
		View collectionSeparator = collectionLayout.findViewById(R.id.separator);
		collectionLabel.setText(R.string.LibrariesCollectionMy);
		collectionLabel.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());
		collectionLayout.setFocusable(true);
		collectionLayout.setTag("My");
		collectionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), LibraryCollectionActivity.class);
				intent.putExtra("CollectionType", view.getTag().toString());
				startActivity(intent);
			}
		});
		// The last collection row has no separator below it.
		collectionSeparator.setVisibility(View.GONE);
		collectionsItemsContainer.addView(collectionLayout);

		// Configure the view for libraries
		librariesItemsContainer.removeAllViews();

		// Removal changes the libraries field itself, keeping list indexes equal to row indexes;
		// for example [A(3 entries), B(0), C(1)] becomes [A, C] and yields two rows.
		if (libraries != null) {
			// Remove any libraries that don't have any entries
			List<Library> libsWithNoEntries = new ArrayList<>();

			for (Library lib : libraries) {
				if (lib.getEntryCount() == 0) {
					libsWithNoEntries.add(lib);
				}
			}

			libraries.removeAll(libsWithNoEntries);
		}

		if (libraries != null && libraries.size() > 0) {
			librariesContainer.setVisibility(View.VISIBLE);

			// Add all of the items
			for (final Library lib : libraries) {
				FrameLayout libraryLayout = (FrameLayout) inflater.inflate(R.layout.libraries_list_item_library, librariesItemsContainer, false);
				TextView libName = (TextView) libraryLayout.findViewById(R.id.name);
				TextView libEntryCount = (TextView) libraryLayout.findViewById(R.id.entries);
				View libSeparator = libraryLayout.findViewById(R.id.separator);

				libName.setText(lib.getLibraryName());
				libName.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());

				// One entry uses the singular string; any other count replaces "[n]" in the plural
				// string, so 5 entries give the template with "[n]" replaced by "5".
				if (lib.getEntryCount() == 1) {
					libEntryCount.setText(R.string.CommunityLibraryCountLabelOne);
				} else {
					String entyCountMsg = getString(R.string.CommunityLibraryCountLabel).replace("[n]", String.valueOf(lib.getEntryCount()));
					libEntryCount.setText(entyCountMsg);
				}

				libraryLayout.setFocusable(true);
				libraryLayout.setTag("Latest");
				libraryLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getActivity(), LibraryEntriesActivity.class);
						intent.putExtra("LibraryKey", lib.getLibraryKey());
						intent.putExtra("LibraryName", lib.getLibraryName());
						intent.putExtra("LibraryDescription", lib.getLibraryDescription());
						intent.putExtra("CommunityName", lib.getCommunityName());
						intent.putExtra("CommunityKey", lib.getCommunityKey());
						intent.putExtra("Entries", lib.getEntryCount());
						intent.putExtra("ShowCommunity", true);
						startActivity(intent);
					}
				});

				// Compares each library with the list's last element so the final row drops its
				// separator.
				if (lib.equals(libraries.get(libraries.size() - 1))) {
					libSeparator.setVisibility(View.GONE);
				}

				librariesItemsContainer.addView(libraryLayout);
			}
		} else {
			librariesContainer.setVisibility(View.GONE);
		}

		// Reapply the search filter if the search view is showing
		if (searchActionView != null && MenuItemCompat.isActionViewExpanded(searchActionView)) {
			SearchView search = (SearchView) MenuItemCompat.getActionView(searchActionView);
			filterItems(search.getQuery());
		}

		// Reset the scroll position
		scrollView.scrollTo(0, 0);
	}

	/**
	 * Hides the library rows whose name does not contain the query (in any case); a null or empty
	 * query shows them all. Row i is library i.
	 */
	private void filterItems(CharSequence query) {
		if (libraries == null) return;

		// The loop is bounded by both the row count and the list size, so neither is read past its
		// end.
		for (int i = 0; i < librariesItemsContainer.getChildCount() && i < libraries.size(); i++) {
			// Both sides are lower-cased, so a query of "min" matches a library named "Minutes".
			boolean matches = query == null || query.length() == 0 ||
					libraries.get(i).getLibraryName().toLowerCase().contains(query.toString().toLowerCase());
			librariesItemsContainer.getChildAt(i).setVisibility(matches ? View.VISIBLE : View.GONE);
		}
	}
	// endregion

	// region Web Service
	private GetLibrariesTask getLibrariesTask;

	/**
	 * asModal decides whether the task shows the blocking LoadingDialog before fetching.
	 */
	private void getLibraries(boolean asModal) {
		if (getActivity() == null) return;

		// If we already have a task running, don't create another one
		if (getLibrariesTask != null && getLibrariesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			return;
		}

		Organization org = getApplicationManager().getSelectedOrg();
		getLibrariesTask = new GetLibrariesTask(getActivity(), asModal);
		// Args is an inner class of the task, so it is created through the task instance; it
		// carries only the tenant code.
		GetLibrariesTask.Args args = getLibrariesTask.new Args(org.getTenantCode());
		// Runs on the shared thread pool instead of the default serial executor, so other
		// AsyncTasks queued in the app don't delay this one.
		getLibrariesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}

	private class GetLibrariesTask extends AsyncTask<GetLibrariesTask.Args, Void, NetworkResponse> {
		/**
		 * The activity captured when the task is built; the background network call receives it.
		 */
		private Context context;
		private boolean asModal;

		public GetLibrariesTask(Context context, boolean asModal) {
			this.context = context;
			this.asModal = asModal;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (getActivity() != null && asModal) {
				LoadingDialog dialog = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
				// The "LoadingDialog" tag is how onPostExecute and onPause find this dialog to
				// remove it.
				dialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
			}
		}

		public class Args {
			public String tenantCode;

			public Args(String tenantCode) {
				this.tenantCode = tenantCode;
			}
		}

		@Override
		protected NetworkResponse doInBackground(GetLibrariesTask.Args... args) {
			// Only the first argument is read; getLibraries always passes exactly one.
			GetLibrariesTask.Args arg = args[0];
			NetworkResponse response = NetworkManager.getInstance().getLibraryList(context, arg.tenantCode);
			return response;
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			// If the fragment has lost its activity, the result is dropped and hasLoaded and
			// libraries stay as they were.
			if (getActivity() == null) return;

			// Dismiss the loading dialog if showing
			LoadingDialog dialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (dialog != null && dialog.getActivity() != null) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
			}

			// A failed cast of response.data or any error while building rows lands in the catch,
			// which sets libraries to null and rebuilds so the library section is hidden.
			if (response.success) {
				try {
					hasLoaded = true;
					libraries = (ArrayList<Library>) response.data;
					setUpView();
				} catch (Exception e) {
					Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + e.getMessage());
					if (e.getMessage() == null) e.printStackTrace();
					libraries = null;
					setUpView();
				}
			} else if(!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
				// Log back in
				BaseActivity act = (BaseActivity) getActivity();
				act.promptForLogin(getActivity());
			} else {
				Log.e(TAG, "GetLibrariesTask failed: " + response.message);
				// If the very first load fails, hasLoaded is still false, so this setUpView call
				// returns at once and neither section is shown.
				libraries = null;
				setUpView();
			}

			// Every branch reached past the activity check stops the refresh spinner.
			ptrLayout.setRefreshing(false);
		}
	}

	protected void cancelTasks() {
		if (getLibrariesTask != null) {
			// cancel(true) may interrupt the background thread; clearing the reference lets
			// getLibraries start a fresh task.
			getLibrariesTask.cancel(true);
			getLibrariesTask = null;
		}
	}
	// endregion

	// region Action Bar
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.libraries_list, menu);

		try {
			// Configure the search view in the action bar
			searchActionView = menu.findItem(R.id.search);
			final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);

			if (searchView != null) {
				searchView.setQueryHint(getString(R.string.MenuItemSearch));

				// Submitting filters and hides the keyboard, using ptrLayout's window token;
				// typing filters on every keystroke and returns false to leave default handling in
				// place.
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						filterItems(query);
						InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);
						return true;
					}

					@Override
					public boolean onQueryTextChange(String query) {
						filterItems(query);
						return false;
					}
				});
			}

			// Expanding is always allowed; collapsing clears the filter by passing null.
			MenuItemCompat.setOnActionExpandListener(searchActionView, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionCollapse(MenuItem menuItem) {
					// Closing the search shows every library again.
					filterItems(null);
					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem menuItem) {
					return true;
				}
			});
		} catch (Exception e) {
			// If the search setup fails, the menu still appears but filtering is not wired.
			Log.e(TAG, "Unable to set up search view: " + e.getMessage());
			if (e.getMessage() == null) e.printStackTrace();
		}

		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item selection is left entirely to BaseFragment; the search item's expand and collapse
		// are handled by its own listener.
		return super.onOptionsItemSelected(item);
	}
	// endregion
}
