/*
 * Signs a member in to one organization, chosen by the TenantCode intent extra, and carries the
 * login through to the next screen. onCreate loads the org, brands the screen with its colors and
 * logo, and starts a login at once when saved credentials exist. A login runs as a chain of
 * background tasks: AuthenticateTask gets a token and the user profile, then starts either
 * CheckCodeOfConductTask or GetCommunitiesTask, and CheckCodeOfConductTask may start
 * GetCommunitiesTask in turn. Each step's result is handled on the main thread, which saves
 * credentials and profile data, removes the shared "LoadingDialog" fragment and opens the conduct
 * or widget onboarding screen.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.AuthenticationManager;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.UserCredentials;
import net.rd.android.membercentric.room.MyOrg;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";
    /**
     * Set once in onCreate from the tenant code; every task reads it for the tenant code, names
     * and colors, so it must be non-null before any login starts.
     */
    private Organization org;

    private EditText username;
    private EditText password;

    /**
     * Kept so attemptLogin can refuse a second login while one runs, and so cancelTasks can cancel
     * it.
     */
    private AuthenticateTask authenticateTask;
    private GetCommunitiesTask getCommunitiesTask;
    /**
     * Both follow-up tasks are kept only so onDestroy can cancel them.
     */
    private CheckCodeOfConductTask checkCodeOfConductTask;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);

        // Get the selected org from the intent
        String tenantCode = getIntent().getStringExtra("TenantCode");

        // An unknown tenant code ends the screen here, before any view is looked up or styled.
        org = getApplicationManager().getOrg(tenantCode);
        if (org == null) {
            Log.e(TAG, "Unable to find organization.");

            Toast.makeText(LoginActivity.this, R.string.ErrorUnableToLoadOrg, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Update the status bar color if needed
        setUpStatusBar(org.getMainColor());

        // The keyboard stays hidden on arrival even though a text field may take focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Get views
        TextView welcomeTitle = findViewById(R.id.welcomeTitle);
        TextView welcomeText = findViewById(R.id.welcomeText);
        TextView brandedName = findViewById(R.id.brandedName);

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);

        ImageView logo = findViewById(R.id.logo);

        View backgroundColor = findViewById(R.id.backgroundColor);

        AppCompatButton login = findViewById(R.id.login);
        AppCompatButton forgotPasswordButton = findViewById(R.id.forgotPassword);
        TextView changeOrganization = findViewById(R.id.changeOrganization);

        // See if there are saved credentials
        UserCredentials creds = PreferencesManager.getCredentials(this, org.getTenantCode());
        // Saved credentials for this tenant fill both fields and start a login straight away, so a
        // returning user skips typing; attemptLogin reads only the two fields set just above, so
        // it can run before the listeners below exist.
        if (creds.isValid()) {
            username.setText(creds.username);
            password.setText(creds.password);

            attemptLogin();
        }

        if (org == null) {
            // Safety check
            Log.e(TAG, "No organization found! Tenant may not be published, or app configuration may be incorrect.");

            Toast.makeText(this, R.string.ErrorTenantNotFound, Toast.LENGTH_LONG).show();
            return;
        }

        // If this is the first time a user arrives to log in, show a welcome message. Otherwise, skip it.
        if (getIntent().getBooleanExtra("HideWelcome", false) == false) {
            // Any "[orgName]" placeholder in the subtitle is replaced by the org's short name; for
            // example, a short name of "ABC" turns "Welcome to [orgName]" into "Welcome to ABC".
            String subtitle = getString(R.string.LoginSubtitle).replace("[orgName]", org.getShortName());

            welcomeText.setText(subtitle);
        } else {
            welcomeTitle.setVisibility(View.GONE);
            welcomeText.setVisibility(View.GONE);
        }

        // Show branded name if present
        if (org.getBrandedName() != null && org.getBrandedName().length() > 0 && org.getBrandedName().equals("null") == false) {
            brandedName.setText(org.getBrandedName());
            brandedName.setTextColor(org.getHlColor());
            brandedName.setVisibility(View.VISIBLE);
        } else {
            // A null value, an empty one or the literal text "null" all hide the branded name.
            brandedName.setVisibility(View.GONE);
        }

        // Show logo
        final String url = org.getLogoUrl();
        // An empty logo URL starts no image load and leaves the logo view as the layout defines
        // it.
        if (url.length() > 0) {
            Picasso.with(this).load(url).into(logo);
        }

        // Show background color if present
        if (org.getBackgroundColor() != 0) {
            // A set background color (non-zero) is shown fully opaque; with none, the main color
            // is used instead at 5% opacity as a faint tint.
            backgroundColor.setBackgroundColor(org.getBackgroundColor());
            backgroundColor.setAlpha(1f);
        } else {
            backgroundColor.setBackgroundColor(org.getMainColor());
            backgroundColor.setAlpha(0.05f);
        }

        welcomeTitle.setTextColor(org.getMainColor());
        welcomeText.setTextColor(org.getMainColor());
        // The button tint goes through ViewCompat so it also applies on platform versions without
        // a native tint setter.
        ViewCompat.setBackgroundTintList(login, ColorStateList.valueOf(org.getHlColor()));
        forgotPasswordButton.setTextColor(org.getHlColor());
        changeOrganization.setTextColor(org.getMainColor());

        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                attemptLogin();
            }
        });

        changeOrganization.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                changeOrg();
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                forgotPasswordButtonTapped();
            }
        });

        // The keyboard's action key is labelled with the OK text, and the listener below turns
        // that action into a login.
        password.setImeActionLabel(getString(R.string.LoginOKButtonText), KeyEvent.KEYCODE_ENTER);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int id, KeyEvent key) {
                // Accepts Done, any action that arrives without a key event, or the Enter key; any
                // other action returns false so the default handling runs.
                if (id == EditorInfo.IME_ACTION_DONE
                        || key == null || key.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    // Close the keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    attemptLogin();
                    return true;
                }

                return false;
            }
        });

        // In a branded build the change-organization link is hidden, so changeOrg is reachable
        // only in the general build.
        if (getApplicationManager().isBrandedVersion()) {
            changeOrganization.setVisibility(View.GONE);
        }
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds credentials from the current field text; when they fail isValid, a toast with the
     * empty-field message is shown and no request starts.
     */
    private void attemptLogin() {

        final UserCredentials creds = new UserCredentials(username.getText().toString(),
                password.getText().toString());

        if (creds.isValid()) {
            // A new task starts only when none exists or the last one is no longer RUNNING, so
            // repeated taps or Enter presses during a login send no second request; the thread
            // pool executor runs it alongside other AsyncTasks instead of queuing it behind them.
            if (authenticateTask == null || authenticateTask.getStatus() != AsyncTask.Status.RUNNING) {
                authenticateTask = new AuthenticateTask(this);
                // Args is an inner class of the task, so it is created through the task instance.
                AuthenticateTask.Args params = authenticateTask.new Args(creds, org.getTenantCode(), org.getHlIAMKey());
                authenticateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            }
        } else {
            Toast toast = Toast.makeText(LoginActivity.this, R.string.LoginMessageEmptyField, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Opens the organization search and finishes this screen, so Back from the search does not
     * return here.
     */
    private void changeOrg() {
        startActivity(new Intent(this, OrgSearchActivity.class));
        finish();
    }

    private void forgotPasswordButtonTapped() {
        try {
            String forgotPasswordUrl = org.getPasswordRecoveryUrl();

            Uri uri = null;

            try {
                if (!forgotPasswordUrl.startsWith("http")) {
                    forgotPasswordUrl = "http://" + forgotPasswordUrl;
                }

                uri = Uri.parse(forgotPasswordUrl);
            } catch (Exception e) {
                // Do nothing
            }

            if (uri != null) {
                // We have a valid URL. Try to open it in a browser
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            } else {
                Toast.makeText(LoginActivity.this, getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(LoginActivity.this, getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancels only the authentication task; the two follow-up tasks are left running until
     * onDestroy.
     */
    protected void cancelTasks() {
        if (authenticateTask != null) {
            authenticateTask.cancel(true);
            authenticateTask = null;
        }

        super.cancelTasks();
    }

    @Override
    protected void onDestroy() {
        // The code-of-conduct check and the communities fetch, the last steps of a login, run on
        // while the screen is paused; they are cancelled only once the screen is gone, so they
        // cannot navigate from a dead screen.
        if (checkCodeOfConductTask != null) {
            checkCodeOfConductTask.cancel(true);
            checkCodeOfConductTask = null;
        }
        if (getCommunitiesTask != null) {
            getCommunitiesTask.cancel(true);
            getCommunitiesTask = null;
        }
        super.onDestroy();
    }

    /**
     * First step of a login: off the main thread it gets an IAM token and the profile JSON, then
     * on the main thread it saves the login and picks the next task. Being an inner class, it
     * reaches the activity's org, fragment manager and task fields directly.
     */
    public class AuthenticateTask extends AsyncTask<AuthenticateTask.Args, Void, NetworkResponse> {

        private Context context;

        private UserCredentials creds;
        private String tenantCode;
        private String iamKey;

        /**
         * Set in onPreExecute when offline; doInBackground and onPostExecute then do nothing, and
         * no loading dialog is shown.
         */
        private boolean abort = false;

        public AuthenticateTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            if (!getApplicationManager().isOnline()) {
                Toast.makeText(context, R.string.ErrorNoConnection, Toast.LENGTH_SHORT).show();

                abort = true;
            } else {
                // The "LoadingDialog" tag is how every later step finds this dialog to remove it.
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoggingIn)).show(getSupportFragmentManager(), "LoadingDialog");
            }
        }

        protected NetworkResponse doInBackground(Args... params) {

            if (abort) {
                return null;
            }

            // Only the first Args is used; its values are copied into fields so onPostExecute can
            // store the credentials and reuse the tenant code.
            Args param = params[0];
            this.creds = param.creds;
            this.tenantCode = param.tenantCode;
            this.iamKey = param.iamKey;

            // A null token counts as bad credentials; with a token, the profile request's response
            // is returned as it is, so a failed profile fetch also lands in the failure branch of
            // onPostExecute.
            AuthToken iamToken = AuthenticationManager.getInstance().getToken(context, iamKey, creds, tenantCode);
            if (iamToken != null) {
                return NetworkManager.getInstance().getUserProfileJson(context, tenantCode, null, false, true);
            } else {
                return new NetworkResponse(false, getString(R.string.LoginMessageInvalidCredentials));
            }
        }

        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (abort) {
                return;
            }

            // Credentials are stored only after both the token and the profile request succeed.
            if (response.success) {
                // Store these credentials
                PreferencesManager.setCredentials(LoginActivity.this, org.getTenantCode(), creds);

                // Add the newly signed-in org to the DB
                getApplicationManager().getUserDataDb().myOrgDao().insert(new MyOrg(org.getTenantCode(), org.getShortName(), org.getLongName(), org.getBrandedName(),
                        org.getLogoUrl(), org.getMainColor(), org.getHlColor()));

                // Flurry
                Map<String, String> params = new HashMap<String, String>();
                params.put("TenantCode", org.getTenantCode());
                FlurryAgent.logEvent("User logged in", params);

                // Store the data from the user's profile
                JSONObject obj;
                try {
                    // The data is expected to be a JSON string; a non-String or unparsable value
                    // is logged and the method returns here, before any profile value is stored or
                    // the next task starts.
                    String json = (String) response.data;
                    obj = new JSONObject(json);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse response JSON: " + e.getMessage());
                    return;
                }

                // optString gives an empty string for a missing key, so a missing DisplayName is
                // stored as empty.
                PreferencesManager.setLoggedInAsDisplayName(context, tenantCode, obj.optString("DisplayName"));

                // For the logged-in-as photo, we prioritize LargePictureUrl, and fall back to PictureUrl
                // if LargePictureUrl comes back blank.
                String personalPhoto = (obj.has("LargePictureUrl") && obj.opt("LargePictureUrl") != null && obj.optString("LargePictureUrl").length() > 0) ?
                        obj.optString("LargePictureUrl") :
                        obj.optString("PictureUrl");
                // For example, LargePictureUrl "" with PictureUrl "p.jpg" stores "p.jpg"; with
                // both missing, an empty string is stored.
                PreferencesManager.setLoggedInAsPhoto(context, tenantCode, personalPhoto);

                // The contact key is stored even if it comes back empty.
                String contactKey = obj.optString("ContactKey");
                PreferencesManager.setSelfContactKey(context, tenantCode, contactKey);

                // Check if we need to load the conduct page
                final String agreedToTermsDate = obj.optString("AgreedToTermsDateTime");
                // An empty value, the text "null" in any case, or "0001-01-01T00:00:00Z" all count
                // as not agreed; any other value counts as agreed.
                final boolean agreedToTerms = (TextUtils.isEmpty(agreedToTermsDate)) == false && !agreedToTermsDate.equalsIgnoreCase("null") && !agreedToTermsDate.equals("0001-01-01T00:00:00Z");

                // A user who has agreed goes straight to the communities fetch; otherwise the
                // code-of-conduct check runs first.
                if (agreedToTerms) {
                    // Retrieve user communities
                    getCommunitiesTask = new GetCommunitiesTask(LoginActivity.this);
                    GetCommunitiesTask.Args args = getCommunitiesTask.new Args(tenantCode);
                    getCommunitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                } else {
                    // User has not agreed to terms, check if the Org requires their agreement first.
                    checkCodeOfConductTask = new CheckCodeOfConductTask(context, tenantCode);
                    CheckCodeOfConductTask.Args args = checkCodeOfConductTask.new Args(tenantCode);

                    checkCodeOfConductTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                }
            } else {
                // Hide loading dialog
                LoadingDialog dialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                // The dialog is removed only while still attached; commitAllowingStateLoss lets
                // this run even after the activity's state was saved, where commit would throw.
                if (dialog != null && dialog.getActivity() != null) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .remove(dialog)
                            .commitAllowingStateLoss();
                }

                // The message is either the invalid-credentials text set in doInBackground or the
                // one carried by the failed profile response.
                Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled(NetworkResponse response) {
            super.onCancelled(response);
            // A login already made when the screen paused goes on as onPostExecute does, unless
            // the screen is gone by then; one cancelled before it began, or aborted offline, has
            // no response, and only the dialog is removed.
            if (response != null && !isDestroyed()) {
                onPostExecute(response);
                return;
            }
            LoadingDialog dialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(dialog)
                        .commitAllowingStateLoss();
            }
        }

        /**
         * Bundles what doInBackground needs so the task can be started with a single parameter.
         */
        public class Args {
            public UserCredentials creds;
            public String tenantCode;
            public String iamKey;

            public Args(UserCredentials creds, String tenantCode, String iamKey) {
                this.creds = creds;
                this.tenantCode = tenantCode;
                this.iamKey = iamKey;
            }
        }
    }

    /**
     * Runs when the profile shows no agreement to terms and asks the server whether this org
     * requires a code of conduct. If it does, the org is selected and ConductActivity replaces
     * this screen; if not, GetCommunitiesTask continues the login. The loading dialog is removed
     * first in every case.
     */
    public class CheckCodeOfConductTask extends AsyncTask<CheckCodeOfConductTask.Args, Void, NetworkResponse> {

        private Context context;
        private String tenantCode;

        public CheckCodeOfConductTask(Context context, String tenantCode) {
            this.context = context;
            this.tenantCode = tenantCode;
        }

        protected NetworkResponse doInBackground(Args... params) {
            Args param = params[0];

            return NetworkManager.getInstance().checkIfCodeOfConductIsRequired(context, param.tenantCode);
        }

        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // Hide loading dialog
            LoadingDialog dialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(dialog)
                        .commitAllowingStateLoss();
            }

            if (response.success) {
                try {
                    // The data is expected to be a Boolean; a failed cast is logged below and the
                    // user stays on this screen.
                    final Boolean isCoCRequired = (Boolean) response.data;

                    if (isCoCRequired) {
                        getApplicationManager().setSelectedOrg(org);
                        final Intent intent = new Intent(getBaseContext(), ConductActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Retrieve user communities
                        getCommunitiesTask = new GetCommunitiesTask(context);
                        GetCommunitiesTask.Args params = getCommunitiesTask.new Args(tenantCode);
                        getCommunitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Received a success response, but could not convert response to boolean: " + e.getMessage());

                    // The stack trace is printed only when the exception has no message, because
                    // the log line above then carries no detail.
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }
                }
            } else {
                // On failure only a log line is written; the dialog is already gone and the screen
                // stays, so the user can log in again.
                Log.e(TAG, "CheckCodeOfConductTask failed: " + response.message);
            }
        }

        public class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }
    }

    /**
     * Last step of a login: fetches the user's communities and stores them, then selects the org
     * and opens widget onboarding whether or not the fetch succeeded.
     */
    public class GetCommunitiesTask extends AsyncTask<GetCommunitiesTask.Args, Void, NetworkResponse> {

        private Context context;

        public GetCommunitiesTask(Context context) {
            this.context = context;
        }

        protected NetworkResponse doInBackground(Args... params) {
            Args param = params[0];

            return NetworkManager.getInstance().getMyCommunities(context, param.tenantCode);
        }

        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // Hide loading dialog
            LoadingDialog dialog = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(dialog)
                        .commitAllowingStateLoss();
            }

            if (response.success) {
                try {
                    // Update interface
                    ArrayList myCommunities = (ArrayList) response.data;
                    // The raw list from the response is handed to the application manager as it
                    // is.
                    getApplicationManager().setMyCommunities(myCommunities);
                } catch (Exception e) {
                    Log.e(TAG, "Received a success response, but was unable to add communities to the menu: " + e.getMessage());

                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A failed fetch does not stop the login; the steps below run in either case.
                Log.e(TAG, "GetCommunitiesTask failed: " + response.message);
            }

            // Set as the currently selected org
            getApplicationManager().setSelectedOrg(org);

            // The organization becomes the selected one here, once login completes.
            // finishAffinity then closes this screen and the ones below it, so Back cannot return
            // to login.
            Intent intent;

            // Show the Widget onboard activity explaining how to use the widget.
            intent = new Intent(LoginActivity.this, WidgetOnboardingActivity.class);

            // Launch the next activity
            startActivity(intent);

            // Close this activity and the ones below it in the task
            finishAffinity();
        }

        public class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }
    }
}
