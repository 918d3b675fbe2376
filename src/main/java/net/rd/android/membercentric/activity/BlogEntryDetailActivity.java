/*
 * Shows blog entries in a pager fragment, starting at the position from the "idx" extra, and loads
 * the organization's contacts in the background, exposing them through getContacts.
 * launchEditActivity opens BlogEntryComposeActivity with an entry's values. When the editor
 * reports a published entry, onActivityResult marks that entry in the application manager and
 * closes this screen. deleteItemAt forwards deletions to the pager fragment.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.fragment.BlogEntriesPagerFragment;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

public class BlogEntryDetailActivity extends BaseActivity {

    private static final String TAG = "BlogEntryDetailActivity";
    /**
     * Tags the edit launch so that onActivityResult reacts only to results coming from the compose
     * screen.
     */
    private final static int EDIT_REQUEST_CODE = 1593;


    private GetContactsTask getContactsTask = null;

    /**
     * Empty until GetContactsTask succeeds, then replaced as a whole by the downloaded list.
     */
    private ArrayList<Person> contacts = new ArrayList<>();

    private BlogEntriesPagerFragment blogEntriesPagerFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragmentstub);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Organization selectedOrg = getApplicationManager().getSelectedOrg();

        // Without a selected organization, neither the contacts load nor the fragment setup runs,
        // and the stub stays empty.
        if (selectedOrg == null) {
            return;
        }

        setUpActionBar(getSupportActionBar(), getTitle().toString(), selectedOrg.getMainColor());

        loadContacts(false);

        // A new fragment is built on every onCreate. On a restore, the fragment manager already
        // holds the earlier instance, so the reference is swapped for it and the new object is
        // never attached. The start position defaults to 0.
        blogEntriesPagerFragment = new BlogEntriesPagerFragment();
        Bundle blogEntriesArguments = new Bundle();
        blogEntriesArguments.putInt("idx", getIntent().getIntExtra("idx", 0));
        blogEntriesPagerFragment.setArguments(blogEntriesArguments);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentStub, blogEntriesPagerFragment, "BlogEntriesPagerFragment").commit();
        } else {
            blogEntriesPagerFragment = (BlogEntriesPagerFragment) getSupportFragmentManager().findFragmentByTag("BlogEntriesPagerFragment");
        }
    }

    /**
     * Starts a background fetch that fills contacts when it succeeds. A second call replaces
     * getContactsTask, so only the latest task is cancelled in onDestroy.
     */
    private void loadContacts(boolean forceRefresh) {
        Organization selectedOrg = getApplicationManager().getSelectedOrg();

        getContactsTask = new GetContactsTask(this);
        GetContactsTask.Args args = getContactsTask.new Args(selectedOrg.getTenantCode(), forceRefresh);
        getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Returns the field itself, which is empty until the fetch succeeds and is replaced by a new
     * list afterwards.
     */
    public ArrayList<Person> getContacts() {
        return contacts;
    }

    @Override
    protected void onDestroy() {
        // Cancelling before the task finishes makes AsyncTask call onCancelled instead of
        // onPostExecute, so no result is stored or reported after destruction.
        if (getContactsTask != null) {
            getContactsTask.cancel(true);
            getContactsTask = null;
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

    public class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse> {

        private Context context;

        public GetContactsTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            NetworkResponse result;

            Args args = params[0];

            result = NetworkManager.getInstance().getContacts(context, args.tenantCode, false, args.forceRefresh);

            return result;
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);

            if (networkResponse.success) {
                try {
                    // An unchecked cast; if data is not an ArrayList, the exception is caught and
                    // logged and the previous list is kept. The stack trace is printed only when
                    // the message is null.
                    contacts = (ArrayList<Person>) networkResponse.data;
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse contacts list response: " + e.getMessage());
                    if (e.getMessage() == null)
                        e.printStackTrace();
                }
            } else if (!networkResponse.success && networkResponse.message != null && networkResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                promptForLogin(BlogEntryDetailActivity.this);
            } else {
                Log.e(TAG, "GetContactsTask failed: " + networkResponse.message);
            }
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

    public void deleteItemAt(int idx) {
        // Forwards the deletion only while the pager fragment is visible; otherwise the call does
        // nothing.
        if (blogEntriesPagerFragment != null && blogEntriesPagerFragment.isVisible()) {
            blogEntriesPagerFragment.deleteItemAt(idx);
        }
    }

    public void launchEditActivity(int idx, String blogKey, String title, String body,
                                   String communityKey, String viewPermission, String commentPermission) {
        // These extra keys are the ones BlogEntryComposeActivity.onCreate reads, and idx comes
        // back in its result.
        Intent intent = new Intent(this, BlogEntryComposeActivity.class);
        intent.putExtra("idx", idx);
        intent.putExtra("BlogKey", blogKey);
        intent.putExtra("Title", title);
        intent.putExtra("Body", body);
        intent.putExtra("CommunityKey", communityKey);
        intent.putExtra("ViewPermission", viewPermission);
        intent.putExtra("CommentPermission", commentPermission);

        startActivityForResult(intent, EDIT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // The compose screen sets RESULT_OK only after a successful publish, so a saved but
        // unpublished edit ends here with no action.
        if (requestCode == EDIT_REQUEST_CODE && resultCode == RESULT_OK) {
            boolean wasPublished = data.getBooleanExtra("WasPublished", false);
            int idx = data.getIntExtra("idx", -1);

            if (wasPublished) {
                // With idx -1 there is no entry to mark, but the screen still finishes.
                if (idx > -1)
                    getApplicationManager().getBlogEntry(idx).setPublished(true);
                finish();
            }
        }
    }
}
