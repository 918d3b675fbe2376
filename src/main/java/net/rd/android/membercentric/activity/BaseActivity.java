/*
 * Base for the app's screens. On create it sends the user to LoaderActivity when no organization
 * is selected, except on the loader, org search, org selection and login screens. It opens and
 * closes a Flurry analytics session in onStart and onStop, and cancels the pending
 * re-authentication task in onPause. promptForLogin shows a LoginPromptDialog, and retryLogin runs
 * AuthenticateTask, which on success caches the credentials and token under the selected org's
 * tenant code. The setUpActionBar overloads all funnel into the five-argument form, which sets the
 * title, up button and background and colors the status bar through setUpStatusBar.
 */
package net.rd.android.membercentric.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.Locale;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.AuthenticationManager;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoginPromptDialog;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.UserCredentials;
import net.rd.android.membercentric.util.Tools;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";


    /**
     * Fragment-manager tags for dialogs; promptForLogin uses TAG_LOGIN_DIALOG, and the others are
     * for subclasses.
     */
    protected static final String TAG_ERROR_DIALOG = "ErrorDialog";
    protected static final String TAG_LOADING_DIALOG = "LoadingDialog";
    protected static final String TAG_LOGIN_DIALOG = "LoginPromptDialog";
    protected static final String TAG_YES_NO_DIALOG = "YesNoDialog";


    //Async Tasks
    private AuthenticateTask authenticateTask;


    /**
     * Shared app-wide instance that holds the selected organization read throughout these screens.
     */
    protected ApplicationManager getApplicationManager() {
        return ApplicationManager.getInstance();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Check for org data at activity creation.  Requires application to restart if it has been killed.
        if (
            (getApplicationManager().getSelectedOrg() == null) &&
            !(this instanceof LoaderActivity) &&
            !(this instanceof OrgSearchActivity) &&
            !(this instanceof OrgForceSelectionActivity)&&
            !(this instanceof LoginActivity)
          ) {
            Log.w(TAG, "Org data cannot be found; returning to base state");
            // NO_HISTORY keeps LoaderActivity off the back stack once left, and finish removes
            // this screen, so back cannot return to a screen without org data. Subclass onCreate
            // code still runs after this returns, which is why subclasses re-check for a null org.
            Intent i = new Intent(this, LoaderActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }


    @Override
    protected void onPause() {
        // A cancelled AsyncTask skips onPostExecute, so a login retry still running when the
        // screen pauses neither caches credentials nor shows its toast.
        cancelTasks();


        super.onPause();
    }


    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }


    public void promptForLogin(Context context) {
        try {
            // The message is the tenant code in upper case, a space, then the failed-login text,
            // e.g. tenant "abc" gives "ABC " followed by that string. Any exception, such as a
            // null selected org, is caught and logged, and no dialog appears.
            LoginPromptDialog dialog = LoginPromptDialog.newInstance(getApplicationManager().getSelectedOrg().getTenantCode().toUpperCase(Locale.getDefault()) + " " + getString(R.string.DialogMessageLoginFailed));
            dialog.show(getSupportFragmentManager(), TAG_LOGIN_DIALOG);
        }
        catch (Exception e) {
            Log.w(TAG, "Tried to prompt for re-login, but an error occurred: " + e.getMessage());
            // The stack trace is printed only when the message is null, because otherwise the log
            // line would carry no detail.
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
        }
    }



    public void retryLogin(String username, String password) {

        try {
            //Reauthenticate
            authenticateTask = new AuthenticateTask(this);
            // Args is an inner class of the task, so it must be created through the task instance.
            // It bundles the typed credentials with the selected org's getHlIAMKey value and
            // tenant code.
            AuthenticateTask.Args args = authenticateTask.new Args(new UserCredentials(username, password), getApplicationManager().getSelectedOrg().getHlIAMKey(), getApplicationManager().getSelectedOrg().getTenantCode());
            // The thread pool executor lets this run alongside other AsyncTasks instead of queuing
            // behind them on the default serial executor.
            authenticateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
        catch (Exception e) {
            Log.w(TAG, "Unable to retry login: " + e.getMessage());
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
        }

    }






    /*********************
     *
     * UI Method Calls
     *
     *********************/


    protected void setUpActionBar(ActionBar actionBar, String title, int statusBarColor) {
        setUpActionBar(actionBar, title, null, statusBarColor);
    }

    protected void setUpActionBar(ActionBar actionBar, String title, String subtitle, int statusBarColor) {
        setUpActionBar(actionBar, title, subtitle, statusBarColor, false);
    }

    /**
     * A null or empty title or subtitle leaves the existing text unchanged. isClosePesentation
     * swaps the up arrow for a close icon. The same color paints both the action bar and, through
     * setUpStatusBar, the status bar.
     */
    protected void setUpActionBar(ActionBar actionBar, String title, String subtitle, int statusBarColor, boolean isClosePesentation) {
        if (actionBar != null) {
            if ((title != null) && (title.length() > 0)) {
                actionBar.setTitle(title);
            }

            if ((subtitle != null) && (subtitle.length() > 0)) {
                actionBar.setSubtitle(subtitle);
            }

            //Show the up / back button
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (isClosePesentation) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close);
            }

            //Change background color
            actionBar.setBackgroundDrawable(new ColorDrawable(statusBarColor));

            setUpStatusBar(statusBarColor);

        }
    }

    @TargetApi(21)
    protected void setUpStatusBar(int color) {
        setUpStatusBar(color, false);
    }


    /**
     * Window.setStatusBarColor exists only from API 21, so older devices keep their default status
     * bar.
     */
    @TargetApi(21)
    protected void setUpStatusBar(int color, boolean isNonDynamic) {

        //Lollipop allows for changing the status bar
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }


        //Draw behind a transparent status bar when no color is given
        if (color == 0) {
            // Color 0 is fully transparent, so content is laid out behind the status bar and the
            // bar's own color is cleared.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(0);
        }

        else {
            //Alter the color
            int altColor = color;

            // Unless isNonDynamic, the status bar gets a darkened form of the color from
            // Tools.getDarkenedColor, so it stands apart from an action bar of the same base
            // color.
            if (!isNonDynamic) {
                altColor =  Tools.getDarkenedColor(altColor);
            }
            Window window = getWindow();

            //draw system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar color only applies while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and
            // FLAG_TRANSLUCENT_STATUS is clear, so both flags must be adjusted before
            // setStatusBarColor.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            //finally change the color
            window.setStatusBarColor(altColor);
        }

    }


    /**
     * The field is nulled after cancel, so calling this again does nothing.
     */
    protected void cancelTasks() {
        if (authenticateTask != null) {
            authenticateTask.cancel(true);
            authenticateTask = null;
        }
    }





    /*********************
     *
     * Async Tasks
     *
     *********************/



    //Authenticate User Task
    public class AuthenticateTask extends AsyncTask<AuthenticateTask.Args, Void, AuthToken> {

        private Context context;
        private UserCredentials creds;
        private String tenantCode;
        private String iamKey;


        public AuthenticateTask(Context context) {
            this.context = context;
        }


        /**
         * The args are copied into fields so that onPostExecute, on the main thread, caches
         * exactly the credentials that were sent.
         */
        protected AuthToken doInBackground(AuthenticateTask.Args... args) {
            Args arg = args[0];
            creds = arg.creds;
            tenantCode = arg.tenantCode;
            iamKey = arg.iamKey;

            return AuthenticationManager.getInstance().getToken(context, iamKey, creds, tenantCode);
        }


        protected void onPostExecute(AuthToken authToken) {
            super.onPostExecute(authToken);

            //Login succeeded
            if (authToken != null) {
                // Credentials and token are stored under the tenant code of the org selected when
                // the task completes, not the tenantCode copied from Args.
                Organization org = getApplicationManager().getSelectedOrg();

                //Cache the account
                PreferencesManager.setCredentials(context, org.getTenantCode(), creds);
                PreferencesManager.setAuthToken(context, org.getTenantCode(), authToken);

                //User has presumably seen error; notify of success
                Toast.makeText(context, getString(R.string.LoginMessageSuccess), Toast.LENGTH_SHORT).show();

            }

            //Login failed
            else {
                // A null token is treated as a failed login and only a toast is shown; nothing is
                // cached.
                Toast.makeText(context, getString(R.string.ErrorLoginFailed), Toast.LENGTH_SHORT).show();
            }
        }




        /**
         * Parameter holder created through a task instance, because it is a non-static inner
         * class.
         */
        public class Args {
            public UserCredentials creds;
            public String iamKey;
            public String tenantCode;

            public Args(UserCredentials creds, String iamKey, String tenantCode) {
                this.creds = creds;
                this.iamKey = iamKey;
                this.tenantCode = tenantCode;
            }
        }

    }


}
