/*
 * Shows an organization's code of conduct in a web view and lets the member accept or decline it.
 * The organization comes from the TenantCode intent extra, or from the selected organization when
 * that extra is empty. Each onStart fetches the HTML in the background, and setUpView renders the
 * htmlData field that the fetch fills. Accepting starts a chain of two background tasks,
 * acceptance and then a communities fetch, which ends by opening MainActivity. Declining just
 * finishes. The three tasks are inner classes that read and write the activity's fields and call
 * its methods directly.
 */
package net.rd.android.membercentric.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;

public class ConductActivity extends BaseActivity {
	private static final String TAG = "ConductActivity";

	/**
	 * Handles to the running tasks; onDestroy cancels the last two.
	 */
	private GetCodeOfConductTask getCodeOfConductTask = null;
	private AcceptCodeOfConductTask acceptCodeOfConductTask = null;
	private GetCommunitiesTask getCommunitiesTask = null;

	// data
	private String htmlData = "";
	/**
	 * Resolved once in onCreate. The later methods use it without a null check because onCreate
	 * finishes the activity when no organization is found.
	 */
	private Organization org = null;

	// UI
	private AppCompatButton btnAccept = null;
	private AppCompatButton btnDecline = null;

	private WebView wv = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// load the view
		setContentView(R.layout.login_code_of_conduct);

		// A missing or empty extra falls back to the currently selected organization.
		String tenantCode = getIntent().getStringExtra("TenantCode");
		if (TextUtils.isEmpty(tenantCode)) {
			org = getApplicationManager().getSelectedOrg();
		} else {
			org = getApplicationManager().getOrg(tenantCode);
		}
		if (org == null) {
			Log.e(TAG, "Unable to find organization.");
			Toast.makeText(this, R.string.ErrorUnableToLoadOrg, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		wv = findViewById(R.id.loginConductText);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// open web, phone and mail links outside the webview
				if (url != null && (url.startsWith("http://") ||
									url.startsWith("https://") ||
									url.startsWith("tel")||
									url.startsWith("mailto"))) {
					try {
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						// No installed app can handle the link, so a message is shown instead of
						// letting the exception escape.
						Toast.makeText(view.getContext(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
					}
					return true;
				} else {
					return false;
				}
			}
		});

		btnAccept = findViewById(R.id.loginConductButtonAccept);
		btnDecline = findViewById(R.id.loginConductButtonDecline);

		// tint the button backgrounds
		btnAccept.getBackground().setColorFilter(getResources().getColor(R.color.AcceptButton), PorterDuff.Mode.SRC_ATOP);
		btnDecline.getBackground().setColorFilter(getResources().getColor(R.color.RejectButton), PorterDuff.Mode.SRC_ATOP);
	}

	@Override
	public void onStart() {
		super.onStart();

		// A fresh fetch starts on every onStart, so coming back to the screen reloads the text.
		getCodeOfConduct();

		// Renders whatever htmlData holds now. It is empty until the fetch succeeds and calls
		// setUpView again.
		setUpView();
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpView();
	}

	@Override
	protected void onDestroy() {
		// An acceptance or the communities fetch it starts would open MainActivity from a dead
		// screen, so both are cancelled once the screen is gone.
		if (acceptCodeOfConductTask != null) {
			acceptCodeOfConductTask.cancel(true);
			acceptCodeOfConductTask = null;
		}
		if (getCommunitiesTask != null) {
			getCommunitiesTask.cancel(true);
			getCommunitiesTask = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called from onStart, onResume and after a successful fetch, so it must cope with running
	 * repeatedly. Each call rebinds both click listeners and reloads the web view from htmlData.
	 */
	public void setUpView() {
		// add clicks
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					acceptCodeOfConduct();
				} catch (Exception ex) {
					Log.e(TAG, "Exception caught while attempting to accept code of conduct and load main activity: " + ex.getMessage());
					if (ex.getMessage() == null) {
						ex.printStackTrace();
					}
				}
			}
		});

		btnDecline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// go back to the login activity
					finish();
				} catch (Exception ex) {
					Log.e(TAG, "Exception caught while attempting to reload the login activity: " + ex.getMessage());
					if (ex.getMessage() == null) {
						ex.printStackTrace();
					}
				}
			}
		});

		// place the html into the webview
		htmlData = htmlData.replace("\\r\\n", "");
		// The replace just above strips the literal escaped text backslash-r backslash-n, not real
		// line breaks. The tenant-name placeholder becomes the short name, and on later calls that
		// replace finds nothing to change.
		htmlData = htmlData.replace("[Tenant.TenantFullName]", org.getShortName());
		// 0 is a fully transparent colour, so the layout's background shows behind the text.
		wv.setBackgroundColor(0);
		wv.loadData(htmlData, "text/html", null);
	}

	/**
	 * The thread-pool executor keeps this from queuing behind other AsyncTasks on the default
	 * serial executor.
	 */
	private void getCodeOfConduct() {
		getCodeOfConductTask = new GetCodeOfConductTask(this);

		GetCodeOfConductTask.Args args = getCodeOfConductTask.new Args(
				org.getTenantCode());

		getCodeOfConductTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}

	public void acceptCodeOfConduct() {
		acceptCodeOfConductTask = new AcceptCodeOfConductTask(this);

		AcceptCodeOfConductTask.Args args = acceptCodeOfConductTask.new Args(
				org.getTenantCode());

		acceptCodeOfConductTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}

	/**
	 * Fetches the code-of-conduct HTML for one tenant. Only a successful response changes
	 * htmlData; a failure leaves the current text in place.
	 */
	public class GetCodeOfConductTask extends AsyncTask<GetCodeOfConductTask.Args, Void, NetworkResponse> {
		private Context context = null;

		public GetCodeOfConductTask(Context context) {
			this.context = context;
		}

		public class Args {
			public String tenantCode = "";

			public Args(String tenantCode) {
				this.tenantCode = tenantCode;
			}
		}

		@Override
		protected NetworkResponse doInBackground(Args... params) {
			// Only the first argument is read, and every caller passes exactly one.
			Args args = params[0];
			return NetworkManager.getInstance().getCodeOfConduct(context, args.tenantCode);
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);

			if (response.success) {
				// String.valueOf turns null data into the text "null" instead of throwing.
				htmlData = String.valueOf(response.data);
				setUpView();
			}
		}
	}

	/**
	 * Records the member's acceptance. On success it starts GetCommunitiesTask. On failure it
	 * shows the server's message and leaves the screen open for another try.
	 */
	public class AcceptCodeOfConductTask extends AsyncTask<AcceptCodeOfConductTask.Args, Void, NetworkResponse> {
		private Context context = null;

		public AcceptCodeOfConductTask(Context context) {
			this.context = context;
		}

		public class Args {
			public String tenantCode = "";

			public Args(String tenantCode) {
				this.tenantCode = tenantCode;
			}
		}

		@Override
		protected NetworkResponse doInBackground(Args... params) {
			Args args = params[0];
			return NetworkManager.getInstance().acceptCodeOfConduct(context, args.tenantCode);
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);

			if (response.success) {
				// update the communities
				getCommunitiesTask = new GetCommunitiesTask(context);
				GetCommunitiesTask.Args args = getCommunitiesTask.new Args(org.getTenantCode());
				getCommunitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
			} else {
				Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Last step of acceptance: it stores the member's communities, then opens MainActivity whether
	 * or not the fetch succeeded.
	 */
	public class GetCommunitiesTask extends AsyncTask<GetCommunitiesTask.Args, Void, NetworkResponse> {
		private Context context = null;

		public GetCommunitiesTask(Context context) {
			this.context = context;
		}

		public class Args {
			public String tenantCode = "";

			public Args(String tenantCode) {
				this.tenantCode = tenantCode;
			}
		}

		@Override
		protected NetworkResponse doInBackground(Args... params) {
			Args args = params[0];
			return NetworkManager.getInstance().getMyCommunities(context, args.tenantCode);
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);

			// dismiss the dialog, if it exists
			LoadingDialog loadingDialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			// The dialog is removed only while it is still attached to an activity.
			// commitAllowingStateLoss avoids an exception if the activity's state has already been
			// saved.
			if (loadingDialog != null && loadingDialog.getActivity() != null) {
				getSupportFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
			}

			if (response.success) {
				try {
					// The raw cast throws if data has another type. The catch below logs it, and
					// navigation still goes ahead.
					ArrayList communities = (ArrayList) response.data;
					getApplicationManager().setMyCommunities(communities);
				} catch (Exception ex) {
					Log.e(TAG, "Received a success response, but was unable to add communities to the menu: " + ex.getMessage());
					if (ex.getMessage() == null) {
						ex.printStackTrace();
					}
				}
			} else {
				Log.e(TAG, "GetCommunitiesTask failed: " + response.message);
			}
			// go to the main activity once the network response is complete
			Intent intent = new Intent(ConductActivity.this, MainActivity.class);

			startActivity(intent);

			// no going back to the login activity
			if (!getApplicationManager().isBrandedVersion()) {
				finish();
			}
		}
	}
}
