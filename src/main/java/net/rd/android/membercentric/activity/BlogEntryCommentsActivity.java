/*
 * Shows a blog entry's comments in a BlogEntryCommentsFragment while GetContactsTask loads the
 * tenant's contacts in the background. The fragment gets the intent's "idx" and
 * "IsCommunityMember" extras as arguments. contacts starts as an empty list and is replaced when
 * the task succeeds; getContacts exposes it. An invalid-credentials failure opens BaseActivity's
 * login prompt, and onDestroy cancels the task.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.fragment.BlogEntryCommentsFragment;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

/**
 * Activity for displaying a blog entry's comments
 */
public class BlogEntryCommentsActivity extends BaseActivity {
    private static final String TAG = "BlogCommAct";


    /**
     * BaseActivity.cancelTasks does not touch this task, so it keeps running through onPause and
     * is cancelled only in onDestroy.
     */
    private GetContactsTask getContactsTask = null;

    //The loaded contacts
    private ArrayList<Person> contacts = new ArrayList<>();

    /**
     * Kept as a field so the activity holds the fragment it presented.
     */
    private BlogEntryCommentsFragment commentsFragment = null;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragmentstub);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Get the currently selected org
        Organization currentOrg = getApplicationManager().getSelectedOrg();

        // BaseActivity.onCreate has already redirected to LoaderActivity; returning also keeps
        // loadContacts from dereferencing a null org.
        if (currentOrg == null) {
            return;
        }


        //Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        setUpActionBar(actionBar, getTitle().toString(), currentOrg.getMainColor());


        //Load contacts data
        loadContacts(false);

        // Loading starts before the fragment is attached, so the fragment may call getContacts
        // before the task finishes and get the empty initial list.
        commentsFragment = new BlogEntryCommentsFragment();

        //Add data to the fragment
        Bundle args = new Bundle();
        args.putInt("idx", getIntent().getIntExtra("idx", 0));
        // A missing extra defaults to false.
        args.putBoolean("IsCommunityMember", getIntent().getBooleanExtra("IsCommunityMember", false));
        commentsFragment.setArguments(args);

        //Present the fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, commentsFragment, "BlogEntryCommentsFragment").commit();


    }


    /*********************
     *
     * Loading
     *
     *********************/


    private void loadContacts(boolean forceRefresh) {
        // Called only after onCreate has confirmed a selected org, so currentOrg is not
        // null-checked here.
        Organization currentOrg = getApplicationManager().getSelectedOrg();

        getContactsTask = new GetContactsTask(this);
        // Args is inner to the task, so it is built through the task instance.
        GetContactsTask.Args args = getContactsTask.new Args(currentOrg.getTenantCode(), forceRefresh);
        getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }



    /**
     * Returns the field's current list. A successful load replaces the list rather than filling
     * it, so a caller holding an earlier reference keeps the old, possibly empty, list.
     */
    public ArrayList<Person> getContacts() {
        return contacts;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if( item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onDestroy() {
        // Cancelling keeps onPostExecute from running on a destroyed activity, for example to show
        // the login dialog.
        if (getContactsTask != null) {
            getContactsTask.cancel(true);
            getContactsTask = null;
        }
        super.onDestroy();
    }





    /*********************
     *
     * Async Tasks
     *
     *********************/


    //Load Contacts
    public class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse> {


        private Context context;

        public GetContactsTask(Context context) {
            this.context = context;
        }


        protected NetworkResponse doInBackground(GetContactsTask.Args... args) {
            Args arg = args[0];

            return NetworkManager.getInstance().getContacts(context, arg.tenantCode,false,  arg.forceRefresh);
        }


        protected void onPostExecute(NetworkResponse responseObj) {
            super.onPostExecute(responseObj);

            if (responseObj.success) {
                try {
                    // A non-ArrayList result makes the cast throw; the error is logged and the
                    // previous list is kept.
                    contacts = (ArrayList<Person>) responseObj.data;
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse contacts list response: " + e.getMessage());
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }
                }

            }
            else if (!responseObj.success && responseObj.message != null && responseObj.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                promptForLogin(BlogEntryCommentsActivity.this);
            }
            else {
                // Any other failure is only logged, and contacts stay as they were.
                Log.e(TAG, "GetContactsTask failed: " + responseObj.message);
            }
        }

        /**
         * Carries the tenant code and the refresh flag into doInBackground.
         */
        protected class Args {
            public String tenantCode;
            public boolean forceRefresh;

            public Args(String tenantCode, boolean forceRefresh) {
                this.tenantCode = tenantCode;
                this.forceRefresh = forceRefresh;
            }
        }

    }

}
