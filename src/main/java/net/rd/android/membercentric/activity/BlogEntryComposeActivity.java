/*
 * Lets the user write a new blog entry or edit an existing one, then save it and optionally
 * publish it. onCreate reads prefilled values from the launching Intent into the two text fields
 * and three spinners. The send menu item runs validate, then two yes/no dialogs, and sendMessage
 * packs the form into PostEntryTask, which creates or edits the entry on a background thread. For
 * an edit that should be published, PostEntryTask then starts PublishEntryTask, which reports
 * WasPublished and the list position back through the activity result. The home button goes
 * through displayCancelConfirmation, which asks before discarding changed text.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.SpinnerItem;

public class BlogEntryComposeActivity extends BaseActivity {

    private final static String TAG = "BlogCompAct";

    private EditText title;
    private EditText body;
    private Spinner communitySpinner;
    private Spinner viewPermissionSpinner;
    private Spinner commentPermissionSpinner;

    /**
     * Key of the entry being edited, from the "BlogKey" extra; null means a new entry, and this
     * choice decides create versus edit in PostEntryTask and which unchanged-text test
     * displayCancelConfirmation uses.
     */
    private String blogKey;

    /**
     * Launch values; displayCancelConfirmation compares the current title and body against
     * intentTitle and intentBody to decide whether an edit has changes.
     */
    private String intentTitle;
    private String intentBody;
    private String intentCommunity;
    private String intentViewPermission;
    private String intentCommentPermission;

    /**
     * Index 0 is a placeholder whose value is "", followed by one item per community in
     * getMyCommunities order.
     */
    private ArrayList<SpinnerItem> communitySpinnerItems;

    /**
     * List position handed back with the publish result; stays -1 when the launcher sends no "idx"
     * extra.
     */
    private int idx = -1;

    /**
     * Kept so cancelTasks can cancel a save that is still running.
     */
    private PostEntryTask postEntryTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blog_entry_compose_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Organization selectedOrg = getApplicationManager().getSelectedOrg();
        // Without a selected organization the method stops after setting the layout, so the view
        // fields and intent values stay unset and the spinners stay empty.
        if (selectedOrg == null) {
            return;
        }

        blogKey = getIntent().getStringExtra("BlogKey");
        intentTitle = getIntent().getStringExtra("Title");
        intentBody = getIntent().getStringExtra("Body");
        intentCommunity = getIntent().getStringExtra("CommunityKey");
        intentViewPermission = getIntent().getStringExtra("ViewPermission");
        intentCommentPermission = getIntent().getStringExtra("CommentPermission");
        idx = getIntent().getIntExtra("idx",-1);

        setUpActionBar(getSupportActionBar(), getTitle().toString(), selectedOrg.getLongName(),
                selectedOrg.getMainColor(), true);

        title = (EditText) findViewById(R.id.title);
        body = (EditText) findViewById(R.id.body);
        communitySpinner = (Spinner) findViewById(R.id.community);
        viewPermissionSpinner = (Spinner) findViewById(R.id.viewPermission);
        commentPermissionSpinner = (Spinner) findViewById(R.id.commentPermission);

        // The title capitalizes each word, while the body below capitalizes sentences and also
        // allows several lines.
        title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

        body.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        if (intentTitle != null) {
            title.setText(intentTitle);
        }

        if (intentBody != null) {
            body.setText(intentBody);
        }

        // Runs after the intent values are read, because it preselects spinner entries from them.
        populateSpinners();
    }

    private void populateSpinners() {
        communitySpinnerItems = new ArrayList<>();

        List<Community> myCommunities = getApplicationManager().getMyCommunities();

        // If this placeholder is left selected, sendMessage passes "" as the community key.
        communitySpinnerItems.add(new SpinnerItem(getString(R.string.BlogComposeCommunitySpinnerItemPlaceholder), ""));
        for (Community community : myCommunities) {
            communitySpinnerItems.add(new SpinnerItem(community.getCommunityName(), community.getCommunityKey()));
        }
        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item,
                communitySpinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        communitySpinner.setAdapter(adapter);

        // count walks myCommunities in the same order the items were added, so a match at list
        // index 2 selects spinner position 3. A key that is not found leaves the placeholder
        // selected.
        if (intentCommunity != null) {
            int count = 0;
            for (Community community : myCommunities) {
                if (intentCommunity.equals(community.getCommunityKey())) {
                    // Spinner position 0 holds the placeholder item
                    communitySpinner.setSelection(count + 1);
                    break;
                }
                count++;
            }
        }

        // The permission spinners take their labels from array resources, so the positions chosen
        // below index into those arrays.
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.blogViewPermissions, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        viewPermissionSpinner.setAdapter(adapter2);

        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this, R.array.blogCommentPermissions, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        commentPermissionSpinner.setAdapter(adapter3);

        // Each accepted label maps to a fixed position in R.array.blogViewPermissions, so
        // reordering that array changes which entry a label selects. An unrecognized string leaves
        // the spinner on its first entry.
        if (intentViewPermission != null) {
            if (intentViewPermission.equals("Public")) {
                viewPermissionSpinner.setSelection(0);
            } else if (intentViewPermission.equals("Authenticated Users Only") || intentViewPermission.equals("Authenticated") ) {
                viewPermissionSpinner.setSelection(1);
            } else if (intentViewPermission.equals("Members Only")) {
                viewPermissionSpinner.setSelection(2);
            }
        }

        // Uses the same mapping plus a fourth position for no comments. The short and long forms
        // of a label are both accepted.
        if (intentCommentPermission != null) {
            if (intentCommentPermission.equals("Public")) {
                commentPermissionSpinner.setSelection(0);
            } else if (intentCommentPermission.equals("Authenticated Users Only") || intentCommentPermission.equals("Authenticated")) {
                commentPermissionSpinner.setSelection(1);
            } else if (intentCommentPermission.equals("Members Only")) {
                commentPermissionSpinner.setSelection(2);
            } else if (intentCommentPermission.equals("No Comments") || intentCommentPermission.equals("No Comments Allowed")) {
                commentPermissionSpinner.setSelection(3);
            }
        }
    }

    /**
     * The body is checked before the title, so with both empty only the enter-a-message toast
     * appears. The save dialogs open only when both have text.
     */
    private void validate() {
        String blogTitle = title.getText().toString();
        String blogBody = body.getText().toString();

        if (blogBody == null || blogBody.length() <= 0) {
            Toast.makeText(this, getString(R.string.ErrorEnterAMessage), Toast.LENGTH_SHORT).show();
        } else if (blogTitle == null || blogTitle.length() <= 0) {
            Toast.makeText(this, getString(R.string.ErrorEnterATitle), Toast.LENGTH_SHORT).show();
        } else {
            displayConfirmation();
        }
    }

    /**
     * First of two dialogs: No ends the flow without saving, and Yes moves on to the publish
     * question.
     */
    private void displayConfirmation() {
        YesNoDialog dialog = YesNoDialog.newInstance(this, 0,
                getString(R.string.DialogMessageBlogSaveConfirmationTitle),
                getString(R.string.DialogMessageBlogSaveConfirmation), getString(android.R.string.yes),
                getString(android.R.string.no));

        dialog.setYesNoDialogListener(new YesNoDialogListener() {
            @Override
            public void onPositiveActionSelected() {
                displayPublishConfirmation();
            }

            @Override
            public void onNegativeActionSelected() {

            }
        });

        dialog.show(getSupportFragmentManager(), "YesNoDialog");
    }

    /**
     * Either answer saves the entry. Yes requests publishing and No saves without publishing, so
     * dismissing this dialog with No still sends.
     */
    private void displayPublishConfirmation() {
        YesNoDialog dialog = YesNoDialog.newInstance(this, 0,
                getString(R.string.DialogMessageBlogPublishConfirmationTitle),
                getString(R.string.DialogMessageBlogPublishConfirmation), getString(R.string.yes),
                getString(R.string.no));

        dialog.setYesNoDialogListener(new YesNoDialogListener() {
            @Override
            public void onPositiveActionSelected() {
                sendMessage(true);
            }

            @Override
            public void onNegativeActionSelected() {
                sendMessage(false);
            }
        });

        dialog.show(getSupportFragmentManager(), "YesNoDialog");
    }

    /**
     * && binds tighter than ||, so this reads as (new entry with empty title and body) or (edit
     * whose title and body equal the launch values). Only the text is compared; spinner choices
     * play no part in the test.
     */
    private void displayCancelConfirmation() {
        if (blogKey == null && title.getText().length() == 0 && body.getText().length() == 0 ||
                blogKey != null && title.getText().toString().equals(intentTitle) && body.getText().toString().equals(intentBody)) {
            finish();
        } else {
            YesNoDialog dialog = YesNoDialog.newInstance(this, 0,
                    getString(R.string.DialogCancelConfirmationTitle),
                    getString(R.string.DialogCancelConfirmationMessage), getString(android.R.string.yes),
                    getString(android.R.string.no));

            dialog.setYesNoDialogListener(new YesNoDialogListener() {
                @Override
                public void onPositiveActionSelected() {
                    try {
                        // The shown dialog is looked up by its tag. An error while dismissing it
                        // is only logged, and the screen still finishes.
                        YesNoDialog dialog = (YesNoDialog) getSupportFragmentManager().
                                findFragmentByTag("YesNoDialog");
                        if (dialog != null)
                            dialog.dismiss();
                    } catch (Exception e) {
                        Log.w(TAG, "Could not close dialog fragment");
                    }

                    finish();
                }

                @Override
                public void onNegativeActionSelected() {
                    try {
                        YesNoDialog dialog = (YesNoDialog) getSupportFragmentManager().
                                findFragmentByTag("YesNoDialog");
                        if (dialog != null)
                            dialog.dismiss();
                    } catch (Exception e) {
                        Log.w(TAG, "Could not close dialog fragment");
                    }
                }
            });

            dialog.show(getSupportFragmentManager(), "YesNoDialog");
        }
    }

    /**
     * Reads the current form and starts PostEntryTask on the shared thread pool. With the
     * placeholder selected the community key is "", and a label translatePermissions does not know
     * becomes null; both go into Args unchanged.
     */
    private void sendMessage(boolean publishImmediately) {
        String titleText = title.getText().toString();
        String bodyText = body.getText().toString();

        String communityKey = ((SpinnerItem)communitySpinner.getSelectedItem()).getValue();
        String viewPermission = translatePermissions(viewPermissionSpinner.getSelectedItem().toString());
        String commentPermissions = translatePermissions(commentPermissionSpinner.getSelectedItem().toString());

        Organization selectedOrg = getApplicationManager().getSelectedOrg();

        postEntryTask = new PostEntryTask(BlogEntryComposeActivity.this);
        // Args is an inner class of PostEntryTask, so it has to be created through the task
        // instance.
        PostEntryTask.Args args = postEntryTask.new Args(selectedOrg.getTenantCode(), blogKey, titleText,
                bodyText, communityKey, viewPermission, commentPermissions, publishImmediately);
        postEntryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blog_entry_compose, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through the change check instead of finishing directly, and send starts
        // validation.
        if (item.getItemId() == android.R.id.home) {
            displayCancelConfirmation();
            return true;
        } else if (item.getItemId() == R.id.send) {
            validate();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a spinner label back to the token the API calls take by comparing it with the string
     * resources. For example, the label equal to R.string.BlogPermissionMembers becomes
     * "members_only". Any other label is logged and yields null.
     */
    private String translatePermissions(String value) {
        if (value.equals(getString(R.string.BlogPermissionPublic))) {
            return "public";
        } else if (value.equals(getString(R.string.BlogPermissionAuthenticated))) {
            return "authenticated";
        } else if (value.equals(getString(R.string.BlogPermissionMembers))) {
            return "members_only";
        } else if (value.equals(getString(R.string.BlogPermissionNoComments))) {
            return "no_comments";
        } else {
            Log.e(TAG, "Unrecognized permission label: " + value);
        }
        return null;
    }

    @Override
    protected void cancelTasks() {
        if (postEntryTask != null) {
            postEntryTask.cancel(true);
            postEntryTask = null;
        }

        super.cancelTasks();
    }

    private class PostEntryTask extends AsyncTask<PostEntryTask.Args, Void, NetworkResponse> {

        private Context context;

        /**
         * Set only on the edit path when publishing was requested, because editBlogEntry takes no
         * publish argument. onPostExecute reads it to decide whether to chain PublishEntryTask.
         */
        private boolean publishAfter = false;

        public PostEntryTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown under the tag "LoadingDialog", which onPostExecute and onCancelled use to find
            // and remove it.
            LoadingDialog dialog = LoadingDialog.newInstance(getString(R.string.DialogMessageSavingBlogEntry));
            dialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            NetworkResponse result;

            Args args = params[0];

            // A new entry passes publishImmediately straight to postBlogEntry and needs no second
            // request. An edit needs a separate publish call afterwards.
            if (args.blogKey != null) {
                if (args.publishImmediately) {
                    publishAfter = true;
                }
                result = NetworkManager.getInstance().editBlogEntry(context, args.tenantCode, args.blogKey, args.title,
                        args.body, args.communityKey, args.viewPermission, args.commentPermission);
            } else {
                result = NetworkManager.getInstance().postBlogEntry(context, args.tenantCode, args.title,
                        args.body, args.communityKey, args.viewPermission, args.commentPermission, args.publishImmediately);
            }

            return result;
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);

            // The dialog is removed by tag with commitAllowingStateLoss so removal still works
            // after state is saved. The getActivity check skips a fragment that is no longer
            // attached.
            LoadingDialog dialog = (LoadingDialog) getSupportFragmentManager().
                    findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null)
                getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();

            if (networkResponse.success) {
                // The list is flagged for reload as soon as the save succeeds, whether or not
                // publishing follows.
                getApplicationManager().setRefreshBlogList(true);

                if (publishAfter) {
                    PublishEntryTask publishEntryTask = new PublishEntryTask(context);
                    PublishEntryTask.Args args = publishEntryTask.new Args(
                            getApplicationManager().getSelectedOrg().getTenantCode(), blogKey);
                    publishEntryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
                } else {
                    // Finishes without setResult, so the caller gets RESULT_CANCELED and
                    // BlogEntryDetailActivity.onActivityResult takes no action.
                    finish();
                }
            } else if (!networkResponse.success && networkResponse.message != null && networkResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                promptForLogin(BlogEntryComposeActivity.this);
            } else {
                Toast.makeText(BlogEntryComposeActivity.this, getString(R.string.ErrorFailedToPostBlog), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled(NetworkResponse networkResponse) {
            super.onCancelled(networkResponse);
            // A save already made when the screen paused is reported as onPostExecute does; one
            // cancelled before it began has no response, and only the dialog is removed.
            if (networkResponse != null) {
                onPostExecute(networkResponse);
                return;
            }
            LoadingDialog dialog = (LoadingDialog) getSupportFragmentManager().
                    findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null)
                getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
        }

        /**
         * Carries the form values from the main thread to doInBackground. blogKey is null for a
         * new entry.
         */
        public class Args {
            public String tenantCode;
            public String blogKey;
            public String title;
            public String body;
            public String communityKey;
            public String viewPermission;
            public String commentPermission;
            public boolean publishImmediately;

            public Args(String tenantCode, String blogKey, String title, String body, String communityKey, String viewPermission, String commentPermission, boolean publishImmediately) {
                this.tenantCode = tenantCode;
                this.blogKey = blogKey;
                this.title = title;
                this.body = body;
                this.communityKey = communityKey;
                this.viewPermission = viewPermission;
                this.commentPermission = commentPermission;
                this.publishImmediately = publishImmediately;
            }
        }
    }

    /**
     * Publishes an entry that has already been saved. It is started only from PostEntryTask after
     * a successful edit.
     */
    private class PublishEntryTask extends AsyncTask<PublishEntryTask.Args, Void, NetworkResponse> {

        private Context context;

        public PublishEntryTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A save reported after the screen paused starts this publish once the state may be
            // saved, so the dialog is added allowing state loss.
            LoadingDialog dialog = LoadingDialog.newInstance(getString(R.string.DialogMessagePublishingBlogEntry));
            getSupportFragmentManager().beginTransaction().add(dialog, "LoadingDialog").commitAllowingStateLoss();
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            NetworkResponse result;

            Args args = params[0];

            // Only the tenant code and blog key are sent; the content was saved by the edit
            // request before this.
            result = NetworkManager.getInstance().publishBlogEntry(context, args.tenantCode, args.blogKey);

            return result;
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);

            LoadingDialog dialog = (LoadingDialog) getSupportFragmentManager().
                    findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null)
                getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();

            if (networkResponse.success) {
                // Reports success to the launcher with WasPublished true and the idx it was given,
                // so BlogEntryDetailActivity can mark that entry published and close.
                Intent intent = new Intent();
                intent.putExtra("WasPublished", true);
                intent.putExtra("idx", idx);
                setResult(RESULT_OK, intent);
                finish();
            } else if (!networkResponse.success && networkResponse.message != null && networkResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                promptForLogin(BlogEntryComposeActivity.this);
            } else {
                Toast.makeText(BlogEntryComposeActivity.this, getString(R.string.ErrorFailedToPublishBlog), Toast.LENGTH_LONG).show();
            }
        }

        public class Args {
            public String tenantCode;
            public String blogKey;

            public Args(String tenantCode, String blogKey) {
                this.tenantCode = tenantCode;
                this.blogKey = blogKey;
            }
        }
    }
}
