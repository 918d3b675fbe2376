/*
 * Lets the user pick one person and hands that person back to the calling screen as the result
 * extras "ContactKey" and "ContactName", either at once or after a yes/no dialog. Two sources
 * share one list view: the organization's contacts, which the search box filters locally, and a
 * directory search that sends the search box text to the network. GetContactsTask loads either
 * source in the background and stores the result in the contacts or directoryResults cache.
 * displayPeople points at whichever list is shown, and setUpView builds a new adapter from it.
 * onPause cancels a running load and onResume starts it again.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

public class PersonPickerActivity extends BaseActivity
{

	private static final String TAG = "PeopleActivity";

	private SwipeRefreshLayout ptrLayout;
	private ScrollView noItems;
	private TextView noItemsText;
	private RadioButton contactsButton, directoryButton;
	private ListView listView;
	private PeopleAdapter adapter;
	private GetContactsTask getContactsTask;
	/**
	 * Snapshot of a running load, taken in onPause before cancelTasks drops the task reference.
	 * onResume reads it once and then clears resumeLoad.
	 */
	private boolean resumeLoad = false;
	private boolean resumeModal = false;
	private boolean resumeForContacts = true;
	/**
	 * The search menu item. It stays null until onCreateOptionsMenu runs, so every use checks it
	 * and its action view first.
	 */
	private MenuItem searchActionView = null;

	// Data
	private ArrayList<Person> contacts = new ArrayList<Person>();
	/**
	 * Result of the last successful directory search. switchToDirectoryMode shows it again when
	 * the query has not changed.
	 */
	private ArrayList<Person> directoryResults = new ArrayList<Person>();
	/**
	 * The list handed to the adapter. It is usually the same object as contacts or
	 * directoryResults, so sorting it in setUpView reorders that cache too.
	 */
	private ArrayList<Person> displayPeople = new ArrayList<Person>();
	private boolean isContactsMode = true;
	/**
	 * Set by the first submitted directory query. It lets setUpView tell "nothing searched yet"
	 * (blank screen) apart from "search found nothing" (message).
	 */
	private boolean hasSearched = false;
	/**
	 * Query of the last directory search that was started. It is stored before the request
	 * finishes, and switchToDirectoryMode compares the search box text against it.
	 */
	private String lastSearchTerm = "";

	// Customizations
	private boolean isRequiresConfirmation = false;
	/**
	 * Read from the "TaskType" intent extra. displayConfirmation uses it to choose the dialog
	 * text.
	 */
	private String taskType = "";

	// Filter
	private Filter.FilterListener filterListener;
	
	// Result
	private String selectedContactKey = "";
	/**
	 * Filled from the tapped row's view tags and returned unchanged by finalizeSelection.
	 */
	private String selectedContactName = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.people_picker_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Stop if no org has been selected
		Organization selectedOrg = getApplicationManager().getSelectedOrg();
		// Without a selected organization only the layout and toolbar are set up; no listeners are
		// attached and no load starts.
		if (selectedOrg == null)
		{
			return;
		}

		// Set up action bar
		setUpActionBar(getSupportActionBar(), getTitle().toString(), null, selectedOrg.getMainColor(), true);

		taskType = getIntent().getStringExtra("TaskType");

		// Get layout references
		ptrLayout = (SwipeRefreshLayout) findViewById(R.id.ptr_layout);
		noItems = (ScrollView) findViewById(R.id.peopleNoItems);
		noItemsText = (TextView) findViewById(R.id.peopleNoItemsText);
		contactsButton = (RadioButton) findViewById(R.id.peopleButtonContacts);
		directoryButton = (RadioButton) findViewById(R.id.peopleButtonDirectory);
		listView = (ListView) findViewById(R.id.peopleListView);

		// Set listeners
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Get the data from the view
				selectedContactKey = (String) view.getTag(R.id.personContactKey);
				selectedContactName = (String) view.getTag(R.id.personContactName);

				// Exit if invalid selection
				if (selectedContactKey == null || selectedContactKey.length() <= 0)
				{
					Toast.makeText(PersonPickerActivity.this, getString(R.string.ErrorUnableToLoadProfile), Toast.LENGTH_LONG).show();
					return;
				}

				// Hide the keyboard to reveal more of the list
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);

				// Continue
				if (isRequiresConfirmation)
				{
					displayConfirmation();
				} else
				{
					finalizeSelection();
				}
			}
		});
		ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// In contacts mode the search view is collapsed, and its collapse listener clears
				// the filter, so the reloaded list shows unfiltered. In directory mode the query
				// stays, because getPeople reads it as the search term.
				if (isContactsMode && searchActionView != null && MenuItemCompat.getActionView(searchActionView) != null)
				{
					MenuItemCompat.collapseActionView(searchActionView);
				}
				// Not modal, since the swipe spinner already shows progress. Forcing the refresh
				// is passed through to the network call.
				getPeople(false, true);
			}
		});
		ptrLayout.setColorSchemeColors(selectedOrg.getMainColor());
		contactsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchToContactsMode(true);
			}
		});
		directoryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchToDirectoryMode();
			}
		});
		// Used only when switchToContactsMode applies the current query again. Based on the match
		// count, it swaps between the list and the no-results message.
		filterListener = new Filter.FilterListener()
		{
			@Override
			public void onFilterComplete(int count)
			{
				if(count == 0)
				{
					noItemsText.setText(R.string.PeopleNoResults);
					noItems.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else
				{
					noItems.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
			}
		};

		// Set up view
		switchToContactsMode(false);

		// Get People
		getPeople(true, false);
	}

	@Override
	public void onPause()
	{
		// Remember a running load so it can start again on resume
		if (getContactsTask != null && getContactsTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			resumeLoad = true;
			resumeModal = getContactsTask.asModal;
			resumeForContacts = getContactsTask.forContacts;
			LoadingDialog dlg = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (dlg != null && dlg.getActivity() != null)
			{
				// commitAllowingStateLoss is used because the activity may already be saving its
				// state while it pauses.
				getSupportFragmentManager().beginTransaction().remove(dlg).commitAllowingStateLoss();
			}
		}
		// Cancel tasks
		cancelTasks();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (resumeLoad)
		{
			resumeLoad = false;
			// Only the mode the load was for is restarted. A modal load never forces a contacts
			// refresh; pull-to-refresh (non-modal) and directory searches always do.
			if (resumeForContacts == isContactsMode)
			{
				getPeople(resumeModal, !resumeModal || !isContactsMode);
			}
		}
	}

	/**
	 * A fresh adapter is built every time, so any filter applied to the old adapter is dropped. On
	 * empty or null data the old adapter is left in place but the list is hidden. Which message
	 * shows depends on the mode and on hasSearched.
	 */
	public void setUpView()
	{
		// Initialize the adapter
		if (displayPeople != null && !displayPeople.isEmpty())
		{
			// Sorts in place, which also sorts the contacts or directory cache that displayPeople
			// points to.
			Collections.sort(displayPeople, new PersonComparator());
			adapter = new PeopleAdapter(PersonPickerActivity.this, R.layout.people_list_item, displayPeople, getApplicationManager().getSelectedOrg());
			listView.setAdapter(adapter);
			listView.setVisibility(View.VISIBLE);
			noItems.setVisibility(View.GONE);
		} else
		{
			if (isContactsMode)
			{
				noItemsText.setText(R.string.PeopleNoContacts);
				noItems.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else
			{
				if (hasSearched)
				{
					noItemsText.setText(R.string.PeopleNoResults);
					noItems.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else
				{
					noItems.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Orders people by last name, then by first name, both ignoring case. Example:
	 * ("Smith","anna") against ("SMITH","Bob") has equal last names, so it compares "anna" with
	 * "Bob" and anna sorts first.
	 */
	private class PersonComparator implements Comparator<Person>
	{
		@Override
		public int compare(Person first, Person second)
		{
			if (first.getLastName().compareToIgnoreCase(second.getLastName()) == 0)
			{
				return first.getFirstName().compareToIgnoreCase(second.getFirstName());
			} else
			{
				return first.getLastName().compareToIgnoreCase(second.getLastName());
			}
		}
	}

	/**
	 * Creates a new task on each call and stores it in getContactsTask, so cancelTasks and onPause
	 * only see the newest one. In contacts mode the null search key makes doInBackground fetch
	 * contacts. In directory mode the key is the search box text.
	 */
	private void getPeople(boolean asModal, boolean forceRefresh)
	{
		Organization selectedOrg = getApplicationManager().getSelectedOrg();
		getContactsTask = new GetContactsTask(this, asModal);

		if (!isContactsMode)
		{
			// If in search mode, then get the result of the text entered
			String searchTerm = "";
			if (searchActionView != null && MenuItemCompat.getActionView(searchActionView) != null)
			{
				SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
				searchTerm = searchView.getQuery().toString();
			} else
			{
				searchTerm = null;
			}

			// If the search term was empty, then show the message. If it is valid, then search.
			if (searchTerm == null || searchTerm.length() == 0)
			{
				Toast.makeText(this, getString(R.string.DirectorySearchFieldEmpty), Toast.LENGTH_SHORT).show();
				// The created task is never executed here. The spinner is stopped because a
				// pull-to-refresh may have started it.
				ptrLayout.setRefreshing(false);
			} else
			{
				lastSearchTerm = searchTerm;
				// The arguments are positional: only the tenant code, the search term and
				// forceRefresh are set, and the other filters are passed as false or null.
				GetContactsTask.Args args = getContactsTask.new Args(selectedOrg.getTenantCode(), searchTerm, false, null, false, false, null, false, false, forceRefresh);
				// THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's default
				// serial executor.
				getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
			}
		} else
		{
			GetContactsTask.Args args = getContactsTask.new Args(selectedOrg.getTenantCode(), null, false, null, false, false, null, false, false, forceRefresh);
			getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		}
	}

	/**
	 * With updateDisplay true, the cached contacts are shown again. setUpView has just built an
	 * unfiltered adapter, so the search view is expanded and its current query is applied again,
	 * with filterListener toggling the empty message. Failures are only logged, and a stack trace
	 * is printed only when the exception has no message.
	 */
	@SuppressWarnings("deprecation")
	private void switchToContactsMode(boolean updateDisplay)
	{
		isContactsMode = true;
		if (updateDisplay)
		{
			displayPeople = contacts;
			setUpView();
		}
		if (adapter != null)
		{
			if (searchActionView != null && MenuItemCompat.getActionView(searchActionView) != null)
			{
				try
				{
					MenuItemCompat.expandActionView(searchActionView);
					SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
					adapter.getFilter().filter(searchView.getQuery(), filterListener);
				} catch (Exception ex)
				{
					Log.e(TAG, "Could not re-filter contacts list: " + ex.getMessage());
					if(ex.getMessage() == null)
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * A new, forced, modal search runs only when the query is non-empty and differs from
	 * lastSearchTerm. Otherwise the cached directoryResults are shown. Example: last search "lee"
	 * with the field still "lee" shows the cache; the field changed to "li" starts a new search.
	 */
	private void switchToDirectoryMode()
	{
		isContactsMode = false;

		// If search term has not changed, then restore the previous results
		SearchView searchView = null;
		try
		{
			if (searchActionView != null && MenuItemCompat.getActionView(searchActionView) != null)
			{
				MenuItemCompat.expandActionView(searchActionView);
				searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
			}
			if (searchView != null && !searchView.getQuery().toString().equals(lastSearchTerm) && searchView.getQuery().length() != 0)
			{
				getPeople(true, true);
			} else
			{
				displayPeople = directoryResults;
				setUpView();
			}
		} catch (Exception ex)
		{
			Log.e(TAG, "Error caught in switchToDirectoryMode(): " + ex.getMessage());
			if(ex.getMessage() == null)
			{
				ex.printStackTrace();
			}
		}
	}

	// If set up for confirmed selection, then display a dialog
	private void displayConfirmation()
	{
		// Set attributes based on task type
		String msg = "";
		String title = "";
		if (taskType.equals("CommunityInvite"))
		{
			if (selectedContactName != null && selectedContactName.length() > 0)
			{
				msg = getString(R.string.DialogMessageSendInvitationConfirmation).replace("[ContactName]", selectedContactName);
			}  else
			{
				msg = getString(R.string.DialogMessageSendInvitationConfirmationNoName);
			}
			title = getString(R.string.DialogMessageSendInvitationConfirmationTitle);
		}  else if (taskType.equals("SendDirectMessage"))
		{
			msg = getString(R.string.DialogMessageSendMessageConfirmation);
			title = getString(R.string.DialogMessageSendMessageConfirmationTitle);
		} else
		{
			msg = getString(R.string.DialogMessageSendMessageConfirmation);
			title = getString(R.string.DialogMessageSendMessageConfirmationTitle);
		}

		// Display the dialog
		YesNoDialog dlg = YesNoDialog.newInstance(this, 0, title, msg, getString(android.R.string.yes), getString(android.R.string.no));
		dlg.setYesNoDialogListener(new YesNoDialogListener()
		{
			@Override
			public void onPositiveActionSelected()
			{
				YesNoDialog dlg = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
				if (dlg != null && dlg.getActivity() != null)
				{
					getSupportFragmentManager().beginTransaction().remove(dlg).commitAllowingStateLoss();
				}
				// The dialog is removed before finishing the activity with the selection.
				finalizeSelection();
			}

			@Override
			public void onNegativeActionSelected()
			{
				YesNoDialog dlg = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
				if (dlg != null && dlg.getActivity() != null)
				{
					getSupportFragmentManager().beginTransaction().remove(dlg).commitAllowingStateLoss();
				}
			}
		});
		dlg.show(getSupportFragmentManager(), "YesNoDialog");
	}

	private void finalizeSelection()
	{
		// Finish the activity and go back to the previous screen
		Intent result = new Intent();
		result.putExtra("ContactKey", selectedContactKey);
		result.putExtra("ContactName", selectedContactName);
		// The key and name are returned as extras with RESULT_OK.
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	/**
	 * Wires the search box. Submitting filters the local list in contacts mode or runs a network
	 * search in directory mode. Clearing the text or collapsing the box resets the filter. Any
	 * setup failure is logged and the menu is still returned.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.people_picker, menu);

		// Set up search view
		try
		{
			searchActionView = menu.findItem(R.id.search);
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
			if (searchView != null)
			{
				searchView.setQueryHint(getString(R.string.MenuItemSearch));
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
				{
					@Override
					public boolean onQueryTextSubmit(String query)
					{
						// Filter the local list if in contact mode, otherwise start the directory search
						if (isContactsMode)
						{
							if (adapter != null && adapter.getFilter() != null)
							{
								adapter.getFilter().filter(query);
							}
						} else
						{
							// Set before the search so that an empty result shows the no-results
							// message instead of a blank screen.
							hasSearched = true;
							getPeople(true, true);
						}

						// Hide the keyboard
						InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);
						// Returning true marks the submit as handled, so SearchView does not run
						// its default search action.
						return true;
					}

					@Override
					public boolean onQueryTextChange(String newText)
					{
						// Allow filtering to auto reset to the whole list when the search is cleared
						if (newText.length() == 0)
						{
							if (adapter != null && adapter.getFilter() != null)
							{
								adapter.getFilter().filter(newText);
							}
						}
						return false;
					}
				});
			}
			MenuItemCompat.setOnActionExpandListener(searchActionView, new MenuItemCompat.OnActionExpandListener()
			{
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item)
				{
					// If the search field has been collapsed, then clear the filter
					if (adapter != null && adapter.getFilter() != null)
					{
						adapter.getFilter().filter("");
					}
					// Returning true lets the collapse go ahead.
					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item)
				{
					return true;
				}
			});
		} catch (Exception ex)
		{
			Log.e(TAG, "Unable to set up search view: " + ex.getMessage());
			if(ex.getMessage() == null)
			{
				ex.printStackTrace();
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Finishing without setResult returns RESULT_CANCELED to the caller.
		case android.R.id.home:
			// Back button clicked
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void cancelTasks()
	{
		// Cancel tasks
		if (getContactsTask != null)
		{
			// cancel(true) may interrupt the background thread. Nulling the reference means the
			// next onPause sees no running task.
			getContactsTask.cancel(true);
			getContactsTask = null;
		}
	}

	/**
	 * Holds three lists: the base adapter's copy, which holds the rows shown; items, the full
	 * unfiltered clone; and filtered, which is the last filter result and at first the list that
	 * was passed in. Rows are built from getItem, so they follow the base copy.
	 */
	private class PeopleAdapter extends ArrayAdapter<Person>
	{
		private int resource;
		public ArrayList<Person> filtered;
		public ArrayList<Person> items;
		private Filter filter;

		@SuppressWarnings("unchecked")
		public PeopleAdapter(Context context, int resource, ArrayList<Person> items, Organization organization)
		{
			super(context, resource, new ArrayList<Person>(items));
			this.resource = resource;
			this.filtered = items;
			// The base ArrayAdapter gets its own copy of the list, so its clear() and add() leave
			// displayPeople and the contacts or directory cache untouched. The
			// clone is the unfiltered copy that every filter pass reads from.
			this.items = (ArrayList<Person>) items.clone();
			// Created eagerly. getFilter only rebuilds it if it is null.
			this.filter = new PeopleFilter();
		}

		/**
		 * Each row is a LinearLayout with the item layout inflated into it, and recycled rows are
		 * reused as they are. The name is first plus last name, or whichever one is non-empty.
		 * Example: ("Ana","") shows "Ana" and ("","Lee") shows "Lee".
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Get the contact
			Person person = getItem(position);

			// Inflate the view
			LinearLayout view;
			if (convertView == null)
			{
				view = new LinearLayout(getContext());
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi.inflate(resource, view, true);
			} else
			{
				view = (LinearLayout) convertView;
			}

			// Get view references
			RoundedImageView photo = (RoundedImageView) view.findViewById(R.id.photo);
			TextView nameView = (TextView) view.findViewById(R.id.name);

			// Set up first/last name
			String firstName = person.getFirstName();
			String lastName = person.getLastName();
			if (firstName.length() > 0 && lastName.length() > 0)
			{
				firstName += " " + lastName;
			} else if (firstName.length() > 0)
			{
				// Only the first name is shown
			} else if (lastName.length() > 0)
			{
				firstName = lastName;
			} else
			{
				firstName = "";
			}
			nameView.setText(firstName);

			// Photo
			if (isContactsMode)
			{
				String photoUrlString = person.getPhotoUrl();
				// The literal text "null" is also treated as having no photo.
				if (photoUrlString != null && photoUrlString.length() > 0 && !photoUrlString.equals("null"))
				{
					// Company photos are fitted unscaled and square; people's photos are cropped
					// to an oval.
					if (person.isCompany())
					{
						photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						photo.setOval(false);
					} else
					{
						photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
						photo.setOval(true);
					}
					Picasso.with(PersonPickerActivity.this).load(photoUrlString).placeholder(R.drawable.nophoto).into(photo);
					photo.setVisibility(View.VISIBLE);
				} else
				{
					// Cancels any pending load for this recycled view, so an earlier request
					// cannot replace the placeholder.
					Picasso.with(PersonPickerActivity.this).cancelRequest(photo);
					photo.setImageResource(R.drawable.nophoto);
				}
			} else
			{
				// Directory results never show a photo.
				photo.setVisibility(View.GONE);
			}

			// Save the contact key in the view
			view.setTag(R.id.personContactKey, person.getId());
			view.setTag(R.id.personContactName, firstName);

			return view;
		}

		@Override
		public Filter getFilter()
		{
			if (filter == null)
			{
				filter = new PeopleFilter();
			}
			return filter;
		}

		private class PeopleFilter extends Filter
		{
			/**
			 * Runs on the filter's worker thread. The query is lowercased and matched as a
			 * substring of the text Person.toString() returns; that text is not lowercased. An
			 * empty query returns the full items list itself.
			 */
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				constraint = constraint.toString().toLowerCase();
				FilterResults result = new FilterResults();
				if (constraint != null && constraint.toString().length() > 0)
				{
					ArrayList<Person> founded = new ArrayList<Person>();
					ArrayList<Person> personsClone = new ArrayList<Person>();
					// Copies items under a lock, so matching iterates a private snapshot.
					synchronized (this)
					{
						personsClone.addAll(items);
					}
					for (int i = 0, l = personsClone.size(); i < l; i++)
					{
						Person person = personsClone.get(i);
						if (person.toString().contains(constraint))
						{
							founded.add(person);
						}
					}
					result.count = founded.size();
					result.values = founded;
				} else
				{
					synchronized (this)
					{
						result.values = items;
						result.count = items.size();
					}
				}
				return result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// Runs on the UI thread. It rebuilds the base adapter's list from the result and
				// leaves items untouched, so each later pass still starts from the full list.
				filtered = (ArrayList<Person>) results.values;
				notifyDataSetChanged();
				clear();
				for (int i = 0, l = filtered.size(); i < l; i++)
				{
					add(filtered.get(i));
				}
				notifyDataSetInvalidated();
			}
		}
	}

	/**
	 * Loads contacts or directory results off the UI thread. A modal task shows a LoadingDialog
	 * tagged "LoadingDialog" before starting and removes it when done. forContacts picks which
	 * cache the result goes into.
	 */
	public class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse>
	{
		private Context context;
		private boolean asModal;
		private boolean forContacts;

		public GetContactsTask(Context context, boolean asModal)
		{
			this.context = context;
			this.asModal = asModal;
			// The mode is captured when the task is created, not when it finishes.
			this.forContacts = isContactsMode;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (asModal)
			{
				// The dialog text follows the mode current at pre-execute time: loading for
				// contacts, searching for the directory.
				if (isContactsMode)
				{
					LoadingDialog dlg = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
					dlg.show(getSupportFragmentManager(), "LoadingDialog");
				} else
				{
					LoadingDialog dlg = LoadingDialog.newInstance(getString(R.string.DialogMessageSearching));
					dlg.show(getSupportFragmentManager(), "LoadingDialog");
				}
			}
		}

		@Override
		protected NetworkResponse doInBackground(Args... params)
		{
			NetworkResponse response = null;
			// Only the first Args is used.
			Args args = params[0];

			// A non-null key means a directory search and a null key means a contacts fetch. An
			// empty key produces a failed response without any network call.
			if (args.searchKey != null)
			{
				if (args.searchKey.length() > 0)
				{
					response = NetworkManager.getInstance().searchDirectory(context, args.tenantCode, args.searchKey, args.searchAllAddresses, args.memberStatus, args.searchOnlyCompanies, args.overrideOptOut, args.contactStatusCode, args.includeMiddleName, args.limitToAcceptedTerms);
				} else
				{
					response = new NetworkResponse(false, getString(R.string.DirectorySearchFieldEmpty));
				}
			} else
			{
				response = NetworkManager.getInstance().getContacts(context, args.tenantCode, false, args.forceRefresh);
			}

			return response;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(NetworkResponse response)
		{
			super.onPostExecute(response);

			// Hide the dialog.
			LoadingDialog dlg = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			// The lookup finds nothing after a non-modal load, so the removal is skipped.
			if (dlg != null && dlg.getActivity() != null)
			{
				getSupportFragmentManager().beginTransaction().remove(dlg).commitAllowingStateLoss();
			}

			if (response.success)
			{
				try
				{
					ArrayList<Person> people = (ArrayList<Person>) response.data;
					if (people != null)
					{
						// The mode at the time the task was created picks the cache, so a tab
						// switch mid-request does not move results into the other list.
						if (forContacts)
						{
							contacts = people;
						} else
						{
							directoryResults = people;
						}
					}
					// A null list is not cached, but it still becomes displayPeople when its mode
					// is still shown. setUpView treats null like an empty list.
					if (forContacts == isContactsMode)
					{
						displayPeople = people;
						setUpView();
					}
				} catch (Exception ex)
				{
					// If response.data is not a list of people, the current displayPeople is shown
					// again.
					setUpView();
				}
			} else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)))
			{
				promptForLogin(PersonPickerActivity.this);
			} else
			{
				Log.e(TAG, "GetContactsTask failed: " + response.message);
				setUpView();
			}

			// Runs for every outcome, so a pull-to-refresh spinner always stops.
			ptrLayout.setRefreshing(false);
		}

		/**
		 * Holds the parameters for both network calls. Being an inner class of the task, it is
		 * created through task.new Args.
		 */
		public class Args
		{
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

			public Args(String tenantCode, String searchKey, boolean searchAllAddresses, String memberStatus, boolean searchOnlyCompanies, boolean overrideOptOut, String contactStatusCode, boolean includeMiddleName, boolean limitToAcceptedTerms, boolean forceRefresh)
			{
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
}
