/*
 * Shows organizations for the user to pick from. It starts with the ones stored in the local user
 * database and switches to a text search over the app's full organization list when the user
 * submits a query. showLoggedInOrgs and searchOrgs both refill the shared searchResults list and
 * then notify ResultsAdapter, which renders each entry through a ResultHolder. Tapping a row calls
 * selectOrg, which goes straight to the main screen when stored credentials for that tenant are
 * valid, and to the login screen otherwise. Clearing the search field brings back the stored
 * organizations.
 */
package net.rd.android.membercentric.activity;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.room.MyOrg;
import net.rd.android.membercentric.util.PicassoHttp;
import net.rd.android.membercentric.util.SimpleLayoutTransition;

public class OrgForceSelectionActivity extends BaseActivity {
	private static final String TAG = "OrgForceAct";
	private RelativeLayout container;
	private EditText search;
	private RecyclerView resultsList;
	/**
	 * Backing list shared by both loaders and the adapter. It is cleared and refilled in place, so
	 * the adapter must be notified after every change.
	 */
	private List<Organization> searchResults = new ArrayList<>();
	private ResultsAdapter resultsAdapter = new ResultsAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_orgforceselection);
		setUpStatusBar(0);

		container = (RelativeLayout)findViewById(R.id.container);
		search = (EditText)findViewById(R.id.search);
		resultsList = (RecyclerView)findViewById(R.id.results);

		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// event is tested for null before getKeyCode is called, so editor actions that
				// come without a key event take this branch instead of throwing. The action is
				// consumed even when the field is empty, and then no search runs.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					// Search for organizations
					if (!TextUtils.isEmpty(search.getText())) {
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
						searchOrgs(search.getText().toString());
					}
					return true;
				}
				return false;
			}
		});

		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty field restores the stored organizations rather than leaving the last
				// search results on screen.
				if (TextUtils.isEmpty(s)) {
					showLoggedInOrgs();
					resultsAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		resultsList.setLayoutManager(new LinearLayoutManager(this));
		resultsList.setAdapter(resultsAdapter);
		resultsList.setItemAnimator(new DefaultItemAnimator());

		LayoutTransition lt = new SimpleLayoutTransition(this);
		// Views added to the container wait 500 ms before their appearing animation starts.
		lt.setStartDelay(LayoutTransition.APPEARING, 500);
		container.setLayoutTransition(lt);

		// The first content shown is the stored organization list, so the screen has entries
		// before any search.
		showLoggedInOrgs();
	}


	/**
	 * Looks up each stored row's tenant code in the app's organization list and keeps only those
	 * found, so rows with no matching organization are dropped. Any exception is only logged:
	 * entries added before it stay in the list, and the adapter is not notified.
	 */
	private void showLoggedInOrgs() {
		try {
			List<MyOrg> myOrgs = getApplicationManager().getUserDataDb().myOrgDao().getAll();
			searchResults.clear();
			for (MyOrg myOrg : myOrgs) {
				Organization org = getApplicationManager().getOrg(myOrg.getTenantCode());
				if (org != null) {
					searchResults.add(org);
				}
			}
			resultsAdapter.notifyDataSetChanged();
			if (searchResults.size() > 0) {
				resultsList.scrollToPosition(0);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to populate list with selected organizations: " + ex.getMessage());
		}
	}


	/**
	 * A match is a substring of Organization.toString(), ignoring case. Results are sorted by
	 * short name with case-sensitive compareTo, so "Zeta" sorts before "alpha".
	 */
	private void searchOrgs(String searchString) {
		if (searchString == null) {
			return;
		}

		List<Organization> possibleResults = getApplicationManager().getOrgList();

		searchResults.clear();

		for (Organization org : possibleResults) {
			// Only the query is lowercased, so for the query "ABC" the test is whether toString()
			// contains "abc".
			if (org.toString().contains(searchString.toLowerCase())) {
				searchResults.add(org);
			}
		}

		Collections.sort(searchResults, new Comparator<Organization>() {
			@Override
			public int compare(Organization o1, Organization o2) {
				return o1.getShortName().compareTo(o2.getShortName());
			}
		});

		resultsAdapter.notifyDataSetChanged();
		if (searchResults.size() > 0) {
			resultsList.scrollToPosition(0);
		}
	}

	private void selectOrg(Organization org) {
		// Credentials are looked up per tenant code, so each organization needs its own stored
		// login.
		if (PreferencesManager.getCredentials(this, org.getTenantCode()).isValid()) {
			// Valid stored credentials, so select the organization directly
			getApplicationManager().setSelectedOrg(org);

			// Go to main activity
			Intent mainActivityIntent = new Intent(this, MainActivity.class);
			startActivity(mainActivityIntent);
			// finishAffinity closes this activity and the ones below it in the task, so Back from
			// the main screen does not return here.
			finishAffinity();
		} else {
			// No valid credentials, so navigate to login activity
			Intent loginIntent = new Intent(this, LoginActivity.class);
			// This screen is not finished on this path, so backing out of the login screen returns
			// to the list.
			loginIntent.putExtra("TenantCode", org.getTenantCode());
			loginIntent.putExtra("HideWelcome", true);
			startActivity(loginIntent);
		}
	}


	private class ResultHolder extends RecyclerView.ViewHolder {
		private ImageView logo;
		private TextView abbreviation;
		private TextView name;
		private Organization result;

		public ResultHolder(final View itemView) {
			super(itemView);
			logo = itemView.findViewById(R.id.logo);
			abbreviation = itemView.findViewById(R.id.abbreviation);
			name = itemView.findViewById(R.id.name);

			// The listener is set once and reads the result field at click time, so a recycled
			// holder opens whichever organization it was bound to last.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectOrg(result);
				}
			});
		}


		public void bindResult(Organization result) {
			this.result = result;

			PicassoHttp.getInstance(getApplicationContext())
					.load(this.result.getLogoUrl())
					.into(logo);

			abbreviation.setText(this.result.getShortName());
			name.setText(this.result.getLongName());
		}
	}


	private class ResultsAdapter extends RecyclerView.Adapter<ResultHolder> {

		@Override
		public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.listitem_orgsearch, parent, false);
			ResultHolder resultHolder = new ResultHolder(view);
			return resultHolder;
		}

		@Override
		public void onBindViewHolder(ResultHolder holder, int position) {
			Organization result = searchResults.get(position);
			holder.bindResult(result);
		}

		@Override
		public long getItemId(int position) {
			// Item ids come from the tenant code's hash, so two entries with the same tenant code
			// get the same id.
			return searchResults.get(position).getTenantCode().hashCode();
		}

		@Override
		public int getItemCount() {
			return searchResults.size();
		}
	}
}
