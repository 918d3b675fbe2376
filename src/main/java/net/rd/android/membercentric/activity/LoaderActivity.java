/*
 * Splash screen that works out which organization (tenant) to open and then hands off to the main,
 * login or org-search screen. onCreate gathers a candidate tenant code, trying in order a
 * notification extra, a launch extra or deep-link path, an install referrer (unbranded builds
 * only), the last viewed org, and the first stored org. It then starts a LaunchTask that fetches
 * the tenant catalog in the background and picks the next screen when it finishes.
 * installReferrerTenantCode is shared state: checkInstallReferrer writes it, from onCreate or from
 * the broadcast receiver registered while the activity is resumed, and onPostExecute reads it,
 * giving it priority over tenantCode.
 */
package net.rd.android.membercentric.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.UserCredentials;
import net.rd.android.membercentric.room.MyOrg;

public class LoaderActivity extends BaseActivity {
    private static final String TAG = "LoaderActivity";
    private LaunchTask launchTask;
    /**
     * Created once with the activity, registered in onResume and unregistered in onPause, so it
     * only hears broadcasts while the activity is in the foreground.
     */
    private InstallReferrerReceiver installReferrerReceiver = new InstallReferrerReceiver();
    /**
     * Values read from the launch intent in onCreate; intentSelectedFragment is read again in
     * onPostExecute to choose the MainActivity menu item.
     */
    private String intentTenantCode = null;
    private String intentNotificationTenantCode = null;
    private String intentSelectedFragment = null;
    /**
     * Set only by checkInstallReferrer; when non-empty on an unbranded build it overrides
     * tenantCode in onPostExecute.
     */
    private String installReferrerTenantCode = null;
    private String tenantCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loader_activity);

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ImageView logo = (ImageView) findViewById(R.id.loaderSplashScreenLogo);
        // Tapping the logo retries the launch. Cancelling the running task first means its
        // onPostExecute is not called, so only the newest task navigates.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (launchTask != null) {
                    launchTask.cancel(true);
                }

                launchTask = new LaunchTask(LoaderActivity.this);
                // Runs on the shared thread pool rather than AsyncTask's default serial executor,
                // so it is not queued behind other AsyncTasks.
                launchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        ImageView logoText = (ImageView) findViewById(R.id.loaderSplashScreenText);
        ImageView logoSubtext = (ImageView) findViewById(R.id.loaderSplashScreenSubtext);
        logoText.setVisibility(View.GONE);
        logoSubtext.setVisibility(View.GONE);


        if (getIntent() != null) {
            intentTenantCode = getIntent().getStringExtra("TenantCode");
            // Removing each extra after reading it means later reads of this activity's intent no
            // longer see the tenant code, notification code or selected item.
            getIntent().removeExtra("TenantCode"); // Clear the tenant code from the intent
            intentNotificationTenantCode = getIntent().getStringExtra("GCMTenantCode");
            getIntent().removeExtra("GCMTenantCode"); // Clear notification tenant code from the intent
            intentSelectedFragment = getIntent().getStringExtra("SelectedItem");
            getIntent().removeExtra("SelectedItem"); // Clear selected fragment from the intent

            Uri launchData = getIntent().getData();

            if (intentTenantCode == null) {
                if (launchData != null && launchData.getPath() != null) {
                    // App was opened via a deep link, parse the tenant code from it
                    String path = launchData.getPath();
                    // For a path such as "/join/abc/" the split gives ["", "join", "abc"], because
                    // trailing empty strings are dropped, so "abc" is taken. A path of "/" gives
                    // an empty array, which the length check guards against.
                    String[] segments = path.split("/");
                    // The tenantCode is the last segment
                    if (segments.length > 0) {
                        intentTenantCode = segments[segments.length - 1];
                    }
                }
            }
        }
        else {
            Log.v(TAG, "Has no launch intent");
        }

        Log.d(TAG, "Intent tenant code: " + intentTenantCode + ", intent selected menu item: " + intentSelectedFragment);

        // A notification tenant code skips every fallback below, including the install referrer
        // check in onCreate.
        if (intentNotificationTenantCode != null) {
            tenantCode = intentNotificationTenantCode;
            launchTask = new LaunchTask(this);
            launchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            tenantCode = intentTenantCode;

            // See if we can pull an install referrer from the preferences
            if (getApplicationManager().isBrandedVersion() || !TextUtils.isEmpty(tenantCode)) {
                // An open intent with a tenantCode specified takes priority over a referrer
                Log.v(TAG, "Skipping install referrer check (intentTenantCode = " + intentTenantCode + ", isBrandedVersion = " + getApplicationManager().isBrandedVersion() + ")");
            }
            else {
                // See if the referrer was found already
                checkInstallReferrer();
            }

            if (TextUtils.isEmpty(tenantCode)) {
                // No tenant code provided from the intent
                // Try loading the org the user last viewed from preferences
                tenantCode = PreferencesManager.getLastViewedOrg(LoaderActivity.this);
            }

            if (TextUtils.isEmpty(tenantCode)) {
                // Still no tenant code. Last resort: see if we can just load one from the user's org list.
                try {
                    // Takes the first org in whatever order getAll returns. Any exception is only
                    // logged and leaves tenantCode empty, which later routes to OrgSearchActivity.
                    List<MyOrg> userOrgs = getApplicationManager().getUserDataDb().myOrgDao().getAll();
                    if (userOrgs != null && !userOrgs.isEmpty()) {
                        tenantCode = userOrgs.get(0).getTenantCode();
                    }
                }
                catch (Exception ex) {
                    Log.e(TAG, "Failed to load user's selected organizations: " + ex.getMessage());
                }
            }

            launchTask = new LaunchTask(this);
            launchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action string must match whatever sends the referrer-updated broadcast. A referrer
        // stored while the activity is paused is still picked up by the check in onCreate.
        IntentFilter filter = new IntentFilter("RD_MemberCentric_InstallReferrerUpdated");
        registerReceiver(installReferrerReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume.
        unregisterReceiver(installReferrerReceiver);
        super.onPause();
    }

    private class LaunchTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private boolean isBrandedVersion;

        public LaunchTask(Context context) {
            this.context = context;
            // Captured once at construction so doInBackground and onPostExecute make the same
            // branded/unbranded decision.
            this.isBrandedVersion = getApplicationManager().isBrandedVersion();
        }

        @Override
        protected NetworkResponse doInBackground(Void... voids) {
            Log.v(TAG, "Calling getTenantCatalog() for tenant code " + getApplicationManager().getTenantCode());

            // Branded builds request the catalog for their own tenant code, while unbranded builds
            // pass null instead of a tenant code.
            if (isBrandedVersion) {
                return NetworkManager.getInstance().getTenantCatalog(
                    context,
                    true,
                    getApplicationManager().getTenantCode()
                );
            }
            else {
                return NetworkManager.getInstance().getTenantCatalog(
                    context,
                    true,
                    null
                );
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse tenantCatalogResult) {
            super.onPostExecute(tenantCatalogResult);

            Intent intent = null;
            String launchTenantCode = null;
            ApplicationManager applicationManager = getApplicationManager();

            // A failed fetch is only logged. Routing continues and relies on what getOrg returns
            // for the chosen code.
            if (!tenantCatalogResult.success) {
                Log.e(TAG, "Failed to fetch tenant catalog: " + tenantCatalogResult.message);
            }

            // Priority of the launch tenant: a branded build always uses its fixed tenant. An
            // unbranded build uses the install referrer code if one was found, otherwise the
            // tenantCode chosen in onCreate.
            if (isBrandedVersion) {
                // Branded version always opens to its specific tenant
                launchTenantCode = applicationManager.getTenantCode();
                Log.i(TAG, "Found branded version tenant code: " + launchTenantCode);
            }
            else {
                // Unbranded version can use an install referrer, a launch intent, a preference, or a previously used org
                if (!TextUtils.isEmpty(installReferrerTenantCode)) {
                    // Install referrer result takes priority over launch default
                    launchTenantCode = installReferrerTenantCode;
                    Log.i(TAG, "Found install referrer tenant code: " + launchTenantCode);
                }
                else {
                    launchTenantCode = tenantCode;
                    Log.i(TAG, "Launch tenant code: " + launchTenantCode);
                }
            }

            if (!TextUtils.isEmpty(launchTenantCode)) {
                Organization org = applicationManager.getOrg(launchTenantCode);

                if (org != null) {
                    // Verify that the user has a stored session
                    UserCredentials credentials = PreferencesManager.getCredentials(context, org.getTenantCode());

                    // Invalid credentials always lead to LoginActivity, even when a menu item was
                    // requested. With valid credentials, MainActivity opens either on
                    // "all-discussions" or on the requested item.
                    if (intentSelectedFragment == null || !credentials.isValid()) {
                        if (credentials.isValid()) {
                            // Return user to the All Discussions list of the tenant they were previously browsing
                            applicationManager.setSelectedOrg(org);
                            intent = new Intent(context, MainActivity.class);
                            intent.putExtra("SelectedItem", "all-discussions");
                        }
                        else {
                            intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("TenantCode", org.getTenantCode());
                        }
                    }
                    else {
                        // A menu item was requested by the launch intent, load up the requested fragment
                        Log.v(TAG, "Resuming tenant " + org.getTenantCode() + " and pre-selecting menu item " + intentSelectedFragment);
                        applicationManager.setSelectedOrg(org);
                        intent = new Intent(context, MainActivity.class);
                        intent.putExtra("SelectedItem", intentSelectedFragment);
                    }
                }
                else {
                    // A tenant code was requested but the organization was not found
                    Log.w(TAG, "Could not find organization for requested tenant " + tenantCode);

                    // For a branded build the toast is shown and intent stays null, so the
                    // activity stays on the splash screen; tapping the logo starts another
                    // attempt.
                    if (isBrandedVersion) {
                        // Branded versions only search for their specific org. If it's not found, there must be a config problem or org is not published.
                        Log.e(TAG, "No organization found! Tenant may not be published, or app configuration may be incorrect.");
                        Toast.makeText(context, R.string.ErrorTenantNotFound, Toast.LENGTH_LONG).show();
                    }
                    else {
                        intent = new Intent(context, OrgSearchActivity.class);
                    }
                }
            }
            else {
                // No tenant code provided
                Log.i(TAG, "No launch tenant code found, opening in default state");
                intent = new Intent(context, OrgSearchActivity.class);
            }

            // Finishing after starting the next screen removes the splash screen from the back
            // stack.
            if (intent != null) {
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Re-runs the referrer check when the referrer-updated broadcast arrives. The referrer may be
     * stored after onCreate has already looked for it, so this catches it later.
     */
    public class InstallReferrerReceiver extends BroadcastReceiver {
        public InstallReferrerReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered with registerReceiver runs onReceive on the main thread, the
            // same thread as onPostExecute. So installReferrerTenantCode is written and read on
            // one thread.
            checkInstallReferrer();
        }
    }

    private void checkInstallReferrer() {
        Log.i(TAG, "Checking install referrer");

        // Check if an install referrer was provided
        // This means the user referenced an organization and is expecting to end up in that org's login page when they finish installing & opening the app.
        String referrer = PreferencesManager.getInstallReferrer(LoaderActivity.this);

        if (!TextUtils.isEmpty(referrer)) {
            Log.i(TAG, "Install referrer: " + referrer);

            // "%26" is an encoded '&', meaning the parameters are still URL-encoded. For example,
            // "a%3Dx%26utm_content%3Dtc_abc" decodes to "a=x&utm_content=tc_abc", which the split
            // below can separate. If decoding fails, the raw referrer is kept.
            if (referrer.contains("%26utm")) {
                try {
                    String fixedReferrer = URLDecoder.decode(referrer, "UTF-8");
                    referrer = fixedReferrer;
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Unsupported encoding: " + e.getMessage());
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Failed to decode install referrer: " + e.getMessage());
                }
            }

            // For "a=x&utm_content=tc_abc" the parts are "a=x" and "utm_content=tc_abc", and the
            // second yields the code "abc". If several parts match, the last one wins.
            String [] parts = referrer.split("&");
            for(int i = 0; i < parts.length; i++) {
                if(parts[i].startsWith("utm_content=tc_")) {
                    String part_code = parts[i].replace("utm_content=tc_", "");
                    try {
                        Log.i(TAG, "Selecting tenant from install referrer: " + part_code);
                        installReferrerTenantCode = part_code;
                        // The stored referrer is cleared only when a tenant part is found, so the
                        // same referrer is not applied again on a later launch. A referrer with no
                        // matching part stays stored.
                        PreferencesManager.clearInstallReferrer(LoaderActivity.this);
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "Failed to parse organization ID from install referrer: " + ex.getMessage());
                    }
                }
            }
        }
        else {
            Log.i(TAG, "Install referrer appears to be empty");
        }
    }
}
