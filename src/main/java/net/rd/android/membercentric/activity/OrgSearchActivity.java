/*
 * Start screen with a welcome logo, welcome text and a search field, which turns into a search
 * view as soon as the user taps or types in the field. The inSearchMode flag decides the layout:
 * enterSearchMode hides the welcome views and pins the field to the top, and exitSearchMode,
 * reached from Back, clears the text and restores them. Submitted queries fill searchResults
 * through searchOrgs, ResultsAdapter shows them, and a tapped row opens LoginActivity for that
 * organization. While the screen is in the foreground, a broadcast about an updated install
 * referrer makes checkInstallReferrer look for a tenant code in the stored referrer and open that
 * organization directly.
 */
package net.rd.android.membercentric.activity;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.PicassoHttp;
import net.rd.android.membercentric.util.SimpleLayoutTransition;

public class OrgSearchActivity extends BaseActivity {
	private static final String TAG = "OrgSearchActivity";
	private RelativeLayout container;
	private TextView welcomeTitle;
	private TextView welcomeText;
	private EditText search;
	private RecyclerView resultsList;
	private List<Organization> searchResults = new ArrayList<>();
	private ResultsAdapter resultsAdapter = new ResultsAdapter();
	private FrameLayout mcLogo;
	/**
	 * Registered in onResume and unregistered in onPause, so referrer broadcasts are handled only
	 * while this screen is in the foreground.
	 */
	private InstallReferrerReceiver installReferrerReceiver = new InstallReferrerReceiver();

	// Normal mode is a big logo with welcome message
	// Search mode allows for the user to search for organizations
	private boolean inSearchMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_orgsearch);
		setUpStatusBar(0);

		container = findViewById(R.id.container);
		welcomeTitle = findViewById(R.id.welcomeTitle);
		welcomeText = findViewById(R.id.welcomeText);
		search = findViewById(R.id.search);
		resultsList = findViewById(R.id.results);
		mcLogo = findViewById(R.id.mcLogo);

		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// event is checked for null before getKeyCode, so actions without a key event are
				// handled rather than throwing. An empty field still consumes the action but runs
				// no search.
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

		// Two text watchers are attached. This one hides and empties the results when the field
		// becomes empty, and the one below switches to search mode on any change.
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (TextUtils.isEmpty(s)) {
					resultsList.setVisibility(View.GONE);
					searchResults.clear();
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

		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!inSearchMode) {
					enterSearchMode();
				}
			}
		});
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including changes made from code. The flag check keeps
				// enterSearchMode from running again once search mode is on.
				if (!inSearchMode) {
					enterSearchMode();
				}
			}
		});


		// Make layout animate changes
		LayoutTransition lt = new SimpleLayoutTransition(this);
		// Layout changes made by enterSearchMode and exitSearchMode are animated by this
		// transition, with appearing views delayed by 500 ms.
		lt.setStartDelay(LayoutTransition.APPEARING, 500);
		container.setLayoutTransition(lt);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens for the app's own action string, and each broadcast triggers
		// checkInstallReferrer.
		registerReceiver(installReferrerReceiver, new IntentFilter("RD_MemberCentric_InstallReferrerUpdated"));
	}

	@Override
	protected void onPause() {
		// Must stay paired with the registration in onResume, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		unregisterReceiver(installReferrerReceiver);
		super.onPause();
	}

	/**
	 * Matching is a substring of Organization.toString(), ignoring case, and the sort by short
	 * name ignores case, so "alpha" comes before "Zeta".
	 */
	private void searchOrgs(String searchString) {
		if (searchString == null) {
			return;
		}

		List<Organization> possibleResults = getApplicationManager().getOrgList();

		searchResults.clear();

		for (Organization org : possibleResults) {
			// Only the query is lowercased, so "ABC" is looked for as "abc" in toString().
			if (org.toString().contains(searchString.toLowerCase())) {
				searchResults.add(org);
			}
		}

		Collections.sort(searchResults, new Comparator<Organization>() {
			@Override
			public int compare(Organization o1, Organization o2) {
				return o1.getShortName().compareToIgnoreCase(o2.getShortName());
			}
		});

		resultsAdapter.notifyDataSetChanged();
		// The list is made visible even when nothing matched, in which case it is shown empty.
		resultsList.setVisibility(View.VISIBLE);
		if (searchResults.size() > 0) {
			resultsList.scrollToPosition(0);
		}
	}

	private void enterSearchMode() {
		inSearchMode = true;
		welcomeTitle.setVisibility(View.GONE);
		welcomeText.setVisibility(View.GONE);
		mcLogo.setVisibility(View.GONE);

		// Removing the BELOW anchor (a rule value of 0 clears it) and aligning to the parent top
		// moves the field up into the space the hidden welcome views leave.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)search.getLayoutParams();
		lp.addRule(RelativeLayout.BELOW, 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		search.setLayoutParams(lp);
	}


	private void exitSearchMode() {
		// The text is cleared while inSearchMode is still true, so the afterTextChanged watcher
		// fired by the clear does not switch back into search mode. Moving this after the flag
		// reset would re-enter search mode. Clearing also fires the empty-text watcher, which
		// empties the results.
		search.getText().clear();
		inSearchMode = false;
		welcomeTitle.setVisibility(View.VISIBLE);
		welcomeText.setVisibility(View.VISIBLE);
		mcLogo.setVisibility(View.VISIBLE);
		resultsList.setVisibility(View.GONE);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)search.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		// Puts the field back under the welcome text, reversing the rule changes made in
		// enterSearchMode.
		lp.addRule(RelativeLayout.BELOW, R.id.welcomeText);
		search.setLayoutParams(lp);
	}


	/**
	 * Resolves a tenant code taken from the install referrer. An unknown code is only logged, and
	 * nothing opens.
	 */
	private void openOrg(String tenantCode) {
		Organization org = getApplicationManager().getOrg(tenantCode);
		if (org != null) {
			openOrg(org);
		} else {
			Log.e(TAG, "Organization " + tenantCode + " was not found");
		}
	}

	private void openOrg(Organization org) {
		Intent intent = new Intent(getBaseContext(), LoginActivity.class);
		// No HideWelcome extra is sent here, and finish() takes this screen off the back stack.
		intent.putExtra("TenantCode", org.getTenantCode());
		startActivity(intent);
		finish();
	}


	@Override
	public void onBackPressed() {
		// Back first leaves search mode and closes the screen only from the welcome layout.
		if (inSearchMode) {
			exitSearchMode();
		} else {
			super.onBackPressed();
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

			// Reads the result field at click time, so a recycled holder opens the organization it
			// was bound to last.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openOrg(result);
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
			// Ids are derived from the tenant code's hash, so entries sharing a tenant code share
			// an id.
			return searchResults.get(position).getTenantCode().hashCode();
		}

		@Override
		public int getItemCount() {
			return searchResults.size();
		}
	}


	public class InstallReferrerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkInstallReferrer();
		}
	}


	private void checkInstallReferrer() {
		// Branded builds skip the referrer check entirely.
		if (!getApplicationManager().isBrandedVersion()) {
			Log.i(TAG, "Checking install referrer");
			String installReferrer = PreferencesManager.getInstallReferrer(this);
			if (!TextUtils.isEmpty(installReferrer)) {
				Log.i(TAG, "Install referrer: " + installReferrer);
				// "%26utm" means the parameter separators are still percent-encoded, so the string
				// is decoded first. For example, "utm_source%3Dx%26utm_content%3Dtc_ABC" becomes
				// "utm_source=x&utm_content=tc_ABC". If decoding throws, the original string is
				// kept and split as is.
				if (installReferrer.contains("%26utm")) {
					try {
						installReferrer = URLDecoder.decode(installReferrer, "UTF-8");
					} catch (UnsupportedEncodingException ex) {
						Log.e(TAG, "Unsupported encoding: " + ex.getMessage());
					} catch (IllegalArgumentException ex) {
						Log.e(TAG, "Failed to decode install referrer: " + ex.getMessage());
					}
				}
				// Each "&"-separated parameter is checked, and the one starting with
				// "utm_content=tc_" carries the tenant code.
				String[] parts = installReferrer.split("&");
				for (int i = 0; i < parts.length; i++) {
					if (parts[i].startsWith("utm_content=tc_")) {
						// Strip the parameter prefix to get the tenant code
						try {
							// "utm_content=tc_ABC" leaves "ABC". A parameter that is only the
							// prefix leaves an empty string, and nothing happens.
							String tenantCode = parts[i].replace("utm_content=tc_", "");
							if (!TextUtils.isEmpty(tenantCode)) {
								Log.i(TAG, "Selecting tenant due to install referrer being updated: " + tenantCode);
								// The stored referrer is cleared before opening, so later
								// broadcasts find it empty and do not reopen the tenant, even when
								// the code turns out not to exist.
								PreferencesManager.clearInstallReferrer(this);
								openOrg(tenantCode);
							}
						} catch (Exception ex) {
							Log.e(TAG, "Failed to parse organization ID from install referrer: " + ex.getMessage());
						}
					}
				}
			} else {
				Log.i(TAG, "Install referrer appears to be empty");
			}
		}
	}
}
