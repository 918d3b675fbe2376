/*
 * Shows the related links for one blog entry and, alongside, fetches the selected organization's
 * contacts. onCreate sets up the action bar, starts a GetContactsTask on the thread pool, then
 * puts a BlogEntryRelatedLinksFragment into the stub layout. The task's result replaces the
 * contacts field on the main thread, so getContacts returns an empty list until the fetch
 * succeeds. onDestroy cancels a fetch still in flight.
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
import net.rd.android.membercentric.fragment.BlogEntryRelatedLinksFragment;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

public class BlogEntryRelatedLinksActivity extends BaseActivity {

    private static final String TAG = "BlogEntryRelatedLinksActivity";

    private GetContactsTask getContactsTask = null;
    /**
     * Starts as an empty list, never null, so getContacts can be called before the fetch finishes.
     */
    private ArrayList<Person> contacts = new ArrayList<Person>();
    private BlogEntryRelatedLinksFragment fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragmentstub);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Organization org = getApplicationManager().getSelectedOrg();
        // With no selected organization the screen stays bare: no action bar setup, no contact
        // fetch and no fragment.
        if (org == null) {
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        setUpActionBar(actionBar, getTitle().toString(), org.getMainColor());

        // Load contacts
        loadContacts(false);

        this.fragment = new BlogEntryRelatedLinksFragment();
        Bundle args = new Bundle();
        // An intent without "idx" yields index 0, and a missing membership flag yields false.
        args.putInt("idx", getIntent().getIntExtra("idx", 0));
        args.putBoolean("IsCommunityMember", getIntent().getBooleanExtra("IsCommunityMember", false));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "BlogEntryRelatedLinksFragment").commit();
    }

    private void loadContacts(boolean forceRefresh) {
        Organization org = getApplicationManager().getSelectedOrg();
        this.getContactsTask = new GetContactsTask(this);
        // Args is an inner class of GetContactsTask, so it must be created through the task
        // instance with the qualified new syntax.
        GetContactsTask.Args args = this.getContactsTask.new Args(org.getTenantCode(), forceRefresh);
        this.getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

    }

    public class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse> {
        private Context context;

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            // Only the first Args is used; the tenant code and forceRefresh are forwarded, with
            // the third argument fixed to false.
            return NetworkManager.getInstance().getContacts(this.context, args.tenantCode, false, args.forceRefresh);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (response.success) {
                try {
                    // The cast checks only that data is an ArrayList; if it fails, the exception
                    // is logged and contacts keeps its previous list.
                    contacts = (ArrayList<Person>)response.data;
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse contacts list response: " + e.getMessage());
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }
                }
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                promptForLogin(BlogEntryRelatedLinksActivity.this);
            } else {
                Log.e(TAG, "GetContactsTask failed: " + response.message);
            }
        }

        public GetContactsTask(Context context) {
            this.context = context;
        }

        protected class Args {
            public String tenantCode;
            public boolean forceRefresh;

            public Args(String tenantCode, boolean forceRefresh) {
                this.tenantCode = tenantCode;
                this.forceRefresh = forceRefresh;
            }

        }

    }


    public ArrayList<Person> getContacts() {
        return contacts;
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the background call and keeps onPostExecute from running, so the
        // destroyed activity's fields are not updated afterwards.
        if (getContactsTask != null) {
            getContactsTask.cancel(true);
            getContactsTask = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
