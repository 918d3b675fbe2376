/*
 * Lets the user choose how they are notified about one discussion (all, mine or none) and whether
 * it is their default discussion. onCreate wires the rows, reads the user's contact key and the
 * stored default from PreferencesManager, and starts a GetSubscriptionTask whose reply marks the
 * option already saved on the server. Tapping an option row sends a SubscribeTask at once and
 * moves the checkmark, while the default row only flips a local flag. That flag is written to
 * preferences when the user leaves through the toolbar's up arrow. Both tasks run on AsyncTask's
 * thread pool and report back on the main thread.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Organization;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunitySettingsActivity extends BaseActivity {

    private static final String TAG = "CommSettingsActivity";

    private RelativeLayout allRow;
    private RelativeLayout mineRow;
    private RelativeLayout noneRow;
    private RelativeLayout defaultRow;
    private ImageView allToggle;
    private ImageView mineToggle;
    private ImageView noneToggle;
    private ImageView defaultToggle;
    private TextView description;
    private TextView allLabel;
    private TextView mineLabel;
    private TextView noneLabel;
    private TextView defaultLabel;

    /**
     * The tenant code, contact key and discussion key are set once in onCreate, then shared by the
     * click listeners and both tasks.
     */
    private String tenantCode;
    /**
     * The last option the user tapped: "all", "mine" or "none", and null until a row is tapped.
     */
    private String subscriptionType;
    private String contactKey;
    private String discussionKey;
    /**
     * The option reported by the server; it is empty when the reply had no SubscriptionOption or
     * could not be parsed.
     */
    private String existingSubOption;
    /**
     * Both task fields are kept so that a new request of the same kind is skipped while the
     * previous one is still running.
     */
    private SubscribeTask subscribeTask;
    private GetSubscriptionTask getSubscriptionTask;
    /**
     * The local, unsaved choice for the default discussion; it starts true only if the stored
     * default matches this discussion.
     */
    private Boolean isDefault = false;
    /**
     * The stored default discussion for this tenant as read in onCreate, compared with
     * discussionKey when leaving to decide what to write.
     */
    private String defaultDiscussion;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Organization org = getApplicationManager().getSelectedOrg();
        if (org == null) {
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        setUpActionBar(actionBar, getTitle().toString(), org.getMainColor());


        this.allRow = (RelativeLayout)findViewById(R.id.allRow);
        this.mineRow = (RelativeLayout)findViewById(R.id.mineRow);
        this.noneRow = (RelativeLayout)findViewById(R.id.noneRow);
        this.defaultRow = (RelativeLayout)findViewById(R.id.defaultRow);
        this.allToggle = (ImageView)findViewById(R.id.allToggle);
        this.mineToggle = (ImageView)findViewById(R.id.mineToggle);
        this.noneToggle = (ImageView)findViewById(R.id.noneToggle);
        this.defaultToggle = (ImageView)findViewById(R.id.defaultToggle);
        this.description = (TextView)findViewById(R.id.notificationHeading);
        this.allLabel = (TextView)findViewById(R.id.allLabel);
        this.mineLabel = (TextView)findViewById(R.id.mineLabel);
        this.noneLabel = (TextView)findViewById(R.id.noneLabel);
        this.defaultLabel = (TextView)findViewById(R.id.defaultLabel);

        int color = getApplicationManager().getSelectedOrg().getMainColor();
        allLabel.setTextColor(color);
        mineLabel.setTextColor(color);
        noneLabel.setTextColor(color);
        defaultLabel.setTextColor(color);


        this.tenantCode = org.getTenantCode();
        // The user's own contact key for this tenant, read from preferences, identifies whose
        // subscription is read and changed.
        this.contactKey = PreferencesManager.getSelfContactKey(this, this.tenantCode);
        this.discussionKey = getIntent().getStringExtra("DiscussionKey");

        // Started before the listeners exist; when its reply arrives, it resets the three
        // checkmarks to the server's option, even if the user has tapped a row meanwhile.
        this.getSubscription(this.contactKey, this.discussionKey);
        this.allRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkmark moves as soon as the row is tapped, without waiting for the
                // server; SubscribeTask only logs its outcome.
                subscriptionType = "all";
                updateSubscription(contactKey, discussionKey, subscriptionType);
                resetToggles();
                allToggle.setVisibility(View.VISIBLE);
            }
        });
        this.mineRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subscriptionType = "mine";
                updateSubscription(contactKey, discussionKey, subscriptionType);
                resetToggles();
                mineToggle.setVisibility(View.VISIBLE);
            }
        });
        this.noneRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subscriptionType = "none";
                updateSubscription(contactKey, discussionKey, subscriptionType);
                resetToggles();
                noneToggle.setVisibility(View.VISIBLE);
            }
        });
        // Toggles only the local flag and its checkmark; nothing is saved until
        // onOptionsItemSelected handles the up arrow.
        this.defaultRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isDefault = !isDefault;
                if (isDefault) {
                    defaultToggle.setVisibility(View.VISIBLE);
                } else {
                    defaultToggle.setVisibility(View.GONE);

                }

            }
        });

        // If this discussion is already the stored default, the default row starts checked.
        this.defaultDiscussion = PreferencesManager.getDefaultDiscussion(this, this.tenantCode);
        if (defaultDiscussion.equals(discussionKey)){
            isDefault = true;
            defaultToggle.setVisibility(View.VISIBLE);
        }


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Preferences change only when the flag differs from what was stored. With stored
            // default "d1" and discussionKey "d1", unchecking clears it; with stored "d0" and
            // discussionKey "d1", checking replaces it with "d1"; otherwise nothing is written.
            case android.R.id.home:
                if (isDefault && !defaultDiscussion.equals(discussionKey)) { // If isDefault was toggled on and discussion`s not already set as default
                    // Write setting to prefs
                    PreferencesManager.setDefaultDiscussion(this, this.tenantCode, this.discussionKey);
                }
                else if (!isDefault && defaultDiscussion.equals(discussionKey)) { // If isDefault was toggled off and current discussion was already set as default
                    // Write setting to prefs
                    PreferencesManager.clearDefaultDiscussion(this, this.tenantCode);
                }


                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides only the three option checkmarks, using INVISIBLE so their rows keep their layout; the
     * default checkmark is separate and uses GONE.
     */
    private void resetToggles() {
        this.allToggle.setVisibility(View.INVISIBLE);
        this.mineToggle.setVisibility(View.INVISIBLE);
        this.noneToggle.setVisibility(View.INVISIBLE);
    }

    private void updateSubscription(String contactKey, String discussionKey, String subscriptionType) {
        // A tap made while an earlier SubscribeTask is still running sends no request, though the
        // listener has already moved the checkmark.
        if (this.subscribeTask == null || !this.subscribeTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Organization org = getApplicationManager().getSelectedOrg();
            // An AsyncTask instance can run only once, so each request creates a new task.
            this.subscribeTask = new SubscribeTask(this);
            SubscribeTask.Args args = this.subscribeTask.new Args(org.getTenantCode(), contactKey, discussionKey, subscriptionType);
            this.subscribeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    private void getSubscription(String contactKey, String discussionKey) {
        // Same guard as updateSubscription: at most one status request is in flight, and each one
        // uses a fresh task.
        if (this.getSubscriptionTask == null || !this.getSubscriptionTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Organization org = getApplicationManager().getSelectedOrg();
            this.getSubscriptionTask = new GetSubscriptionTask(this);
            GetSubscriptionTask.Args args = this.getSubscriptionTask.new Args(org.getTenantCode(), contactKey, discussionKey);
            this.getSubscriptionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    /**
     * Fetches the user's current notification option for the discussion and shows it in the
     * checkmarks.
     */
    public class GetSubscriptionTask extends AsyncTask<GetSubscriptionTask.Args, Void, NetworkResponse> {
        private Context context;

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().getCommunityNotificationStatus(this.context, args.tenantCode, args.contactKey, args.discussionKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (response.success) {
                // The response data is cast to String and parsed as JSON; a null body ends
                // processing without touching the view.
                String data = (String)response.data;
                if (data == null) {
                    Log.d(TAG, "Profile data not loaded yet; aborting view setup");
                    return;
                }
                JSONObject jsonData = null;
                if (data != null) {
                    try {
                        // A parse failure is logged and leaves jsonData null, so existingSubOption
                        // stays empty and no checkmark changes.
                        jsonData = new JSONObject(data);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error trying to parse JSON data: " + e.getMessage());
                    }
                    existingSubOption = "";
                    if (jsonData != null) {
                        // optString returns an empty string when the key is absent, which skips
                        // the update below.
                        existingSubOption = jsonData.optString("SubscriptionOption");
                        if (existingSubOption.length() > 0) {
                            resetToggles();
                            // Matching ignores case, so "ALL" checks the all row; any other
                            // non-empty value except mine checks the none row, e.g. "daily" shows
                            // none.
                            if (existingSubOption.equalsIgnoreCase("all")) {
                                allToggle.setVisibility(View.VISIBLE);
                            } else if (existingSubOption.equalsIgnoreCase("mine")) {
                                mineToggle.setVisibility(View.VISIBLE);
                            } else {
                                noneToggle.setVisibility(View.VISIBLE);

                            }
                        }
                    }
                } else {
                    Log.e(TAG, "GetSubscriptionTask response was null");
                }
            } else {
                Log.e(TAG, "GetSubscriptionTask failed: " + response.message);
            }
        }

        public GetSubscriptionTask(Context context) {
            this.context = context;
        }

        protected class Args {
            public String tenantCode;
            public String contactKey;
            public String discussionKey;

            public Args(String tenantCode, String contactKey, String discussionKey) {
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
                this.discussionKey = discussionKey;
            }

        }

    }

    /**
     * Sends the chosen notification option for the discussion to the server and logs the result;
     * it does not touch the view.
     */
    public class SubscribeTask extends AsyncTask<SubscribeTask.Args, Void, NetworkResponse> {
        private Context context;
        /**
         * Copied from Args in doInBackground so onPostExecute can name the option in its log line.
         */
        private String subType = "";


        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            this.subType = args.subscriptionOption;
            // Only the first Args is used; the response is passed unchanged to onPostExecute.
            NetworkResponse resp = NetworkManager.getInstance().registerForCommunityNotifications(this.context, args.tenantCode, args.contactKey, args.discussionKey, args.subscriptionOption);
            return resp;
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            // Success is only logged; on failure the server's message is logged and the checkmark
            // stays as the user set it.
            if (response.success) {
                try {
                    Log.d(TAG, "User subbscription updated to: " + this.subType);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse subscription response: " + e.getMessage());
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.e(TAG, "SubscribeTask failed: " + response.message);
            }
        }

        public SubscribeTask(Context context) {
            this.context = context;
        }

        protected class Args {
            public String tenantCode;
            public String contactKey;
            public String discussionKey;

            public String subscriptionOption;

            public Args(String tenantCode, String contactKey, String discussionKey, String subscriptionOption) {
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
                this.discussionKey = discussionKey;
                this.subscriptionOption = subscriptionOption;
            }

        }

    }
}
