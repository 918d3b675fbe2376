/*
 * Loads one member's profile through a background task and fills the views from the JSON it
 * returns, keeping that JSON so the screen can be redrawn without another request. onResume starts
 * the load only while no JSON is held. onPause cancels a load that is still running and removes
 * its loading dialog; a load that completes stores the JSON and calls setUpView. The message,
 * contact request and removal buttons act on the same contactKey, and each of the three tasks
 * hands a failed response to promptForLoginIfRefused before showing its own error.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.InboxMessageComposeActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Organization;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one member's profile: photo, name, organization and member status. The "ContactKey"
 * argument names the member; "" or null means the signed-in user. For another member the screen
 * also offers sending a message, sending a contact request and removing the contact.
 */
public class UserProfileFragment extends BaseFragment {

    private static final String TAG = "UserProfileFragment";

    /**
     * Null or empty for the signed-in user; it is read once in onCreate and then passed unchanged
     * to every task and to the compose screen.
     */
    private String contactKey;
    // The profile JSON from the last successful load; null until then.
    private String profileJson;
    /**
     * Starts as "" and is set only by setUpView; the message button and the removal confirmation
     * read it when they are tapped.
     */
    private String displayName = "";

    /**
     * These view fields stay null until onCreateView inflates the layout, and stay null when it
     * returns the placeholder view instead.
     */
    private RoundedImageView photo;
    private TextView name;
    private TextView organization;
    private TextView memberStatus;
    private LinearLayout actions;

    /**
     * The profile load in progress, kept so onPause can check its status; cancelTasks sets it back
     * to null, but a load that finishes normally stays here with status FINISHED.
     */
    private GetProfileTask getProfileTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            contactKey = getArguments().getString("ContactKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no selected organization or no parent container, a blank placeholder is returned
        // and none of the view fields are set, so setUpView later stops at its null check on name.
        if (getApplicationManager().getSelectedOrg() == null || container == null) {
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.user_profile_fragment, container, false);

        photo = (RoundedImageView) view.findViewById(R.id.userProfilePhoto);
        name = (TextView) view.findViewById(R.id.userProfileName);
        organization = (TextView) view.findViewById(R.id.userProfileOrganization);
        memberStatus = (TextView) view.findViewById(R.id.userProfileMemberStatus);
        actions = (LinearLayout) view.findViewById(R.id.userProfileActions);

        Button sendMessage = (Button) view.findViewById(R.id.userProfileSendMessage);
        Button sendContactRequest = (Button) view.findViewById(R.id.userProfileSendContactRequest);
        Button removeContact = (Button) view.findViewById(R.id.userProfileRemoveContact);

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click can arrive after the fragment has left its activity, when there is no
                // context to build the intent from.
                if (getActivity() == null) return;
                // A new message to this member; the compose screen shows the name as the target.
                Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                intent.putExtra("ContactKey", contactKey);
                intent.putExtra("RecipientName", displayName);
                startActivity(intent);
            }
        });

        sendContactRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                SendFriendRequestTask task = new SendFriendRequestTask(getActivity());
                // Args is an inner class of the task, so it has to be created through the task
                // instance with task.new.
                SendFriendRequestTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), contactKey);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            }
        });

        removeContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                // Removal is never sent straight away; the request starts only from the
                // confirmation's positive button.
                displayRemoveContactConfirmation();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is loaded once; a load cancelled by onPause starts again here.
        if (profileJson == null) {
            getProfile();
        } else {
            setUpView();
        }
    }

    @Override
    public void onPause() {
        // Cancelling keeps a running load from touching this fragment's views after it leaves the
        // screen. A cancelled task never reaches onPostExecute, so its dialog is removed here.
        if (getProfileTask != null && getProfileTask.getStatus() != AsyncTask.Status.FINISHED) {
            cancelTasks();
            hideLoadingDialog();
        }
        super.onPause();
    }

    /**
     * True when the screen shows someone other than the signed-in user.
     */
    private boolean isOtherMember() {
        // A null or empty key means the signed-in user's own profile, which gets no actions.
        if (TextUtils.isEmpty(contactKey)) {
            return false;
        }
        Organization org = getApplicationManager().getSelectedOrg();
        // With no organization selected the self key is "", which cannot equal the non-empty
        // contactKey, so the member counts as someone else.
        String selfContactKey = org == null ? "" : PreferencesManager.getSelfContactKey(getActivity(), org.getTenantCode());
        // The comparison ignores case, so keys "AB12" and "ab12" count as the same member.
        return !contactKey.equalsIgnoreCase(selfContactKey);
    }

    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        // setUpView can run from onResume before any JSON has arrived, or after onCreateView
        // returned the placeholder, so it waits until both the views and the JSON exist.
        if (org == null || getActivity() == null || name == null || profileJson == null) {
            return;
        }

        JSONObject profile;
        try {
            profile = new JSONObject(profileJson);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to parse profile JSON: " + e.getMessage());
            Toast.makeText(getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_LONG).show();
            return;
        }

        displayName = jsonString(profile, "DisplayName");
        // The fallback joins first and last names and trims the joining space, so "" and "Torvik"
        // give "Torvik", and two empty names give "".
        if (displayName.length() == 0) {
            displayName = (jsonString(profile, "FirstName") + " " + jsonString(profile, "LastName")).trim();
        }
        name.setText(displayName);
        name.setTextColor(org.getMainColor());

        // The large picture is preferred, as for the signed-in user's menu photo.
        String photoUrl = jsonString(profile, "LargePictureUrl");
        if (photoUrl.length() == 0) {
            photoUrl = jsonString(profile, "PictureUrl");
        }
        // Protocol-relative URL
        if (photoUrl.startsWith("//")) {
            // Protocol-relative addresses are completed with plain http here.
            photoUrl = "http:" + photoUrl;
        }
        // A company logo is shown whole; a person's photo is cropped to a circle.
        boolean isCompany = profile.optBoolean("IsCompany", false);
        photo.setOval(!isCompany);
        photo.setScaleType(isCompany ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);
        // Picasso loads the image off the main thread and shows the nophoto drawable until it
        // arrives; with no address at all the same drawable is set directly.
        if (photoUrl.length() > 0) {
            Picasso.with(getActivity())
                    .load(photoUrl)
                    .placeholder(R.drawable.nophoto)
                    .into(photo);
        } else {
            photo.setImageResource(R.drawable.nophoto);
        }

        String organizationName = "";
        JSONArray workHistory = profile.optJSONArray("WorkHistory");
        // Only the first work history entry is used; a missing or empty array, or a first element
        // that is not an object, leaves the name "" and hides the line.
        if (workHistory != null && workHistory.optJSONObject(0) != null) {
            organizationName = jsonString(workHistory.optJSONObject(0), "OrganizationName");
        }
        organization.setText(organizationName);
        organization.setVisibility(organizationName.length() > 0 ? View.VISIBLE : View.GONE);

        // A missing or JSON null IsMember hides the status line instead of showing non-member;
        // only a present value chooses between the two texts.
        if (profile.has("IsMember") && !profile.isNull("IsMember")) {
            memberStatus.setText(profile.optBoolean("IsMember") ? R.string.ProfileMemberStatusMember : R.string.ProfileMemberStatusNonMember);
            memberStatus.setVisibility(View.VISIBLE);
        } else {
            memberStatus.setVisibility(View.GONE);
        }

        // The action buttons are shown only when isOtherMember is true.
        actions.setVisibility(isOtherMember() ? View.VISIBLE : View.GONE);
    }

    /**
     * The value of a string field, or "" when the field is missing or JSON null.
     */
    private static String jsonString(JSONObject object, String key) {
        // isNull is true both for a missing key and for JSON null; any other value goes through
        // optString, which also turns numbers into text, so 42 gives "42".
        if (object.isNull(key)) {
            return "";
        }
        return object.optString(key);
    }

    private void displayRemoveContactConfirmation() {
        // The confirmation text has its [Name] token replaced with the display name held at the
        // moment of the tap.
        YesNoDialog dialog = YesNoDialog.newInstance(
                getActivity(), 0,
                getString(R.string.ProfileRemoveContactConfirmationTitle),
                getString(R.string.ProfileRemoveContactConfirmation).replace("[Name]", displayName),
                getString(R.string.ProfileRemoveContactConfirmationOK),
                getString(android.R.string.cancel));
        dialog.setYesNoDialogListener(new YesNoDialogListener() {
            @Override
            public void onPositiveActionSelected() {
                if (getActivity() == null) return;
                UnfriendTask task = new UnfriendTask(getActivity());
                // The tenant code is read from the organization selected when the positive button
                // is picked.
                UnfriendTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), contactKey);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            }

            @Override
            public void onNegativeActionSelected() {
                // AlertDialog dismisses itself; nothing else to do.
            }
        });
        // The dialog is added under the tag "YesNoDialog" in the activity's fragment manager.
        dialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
    }

    private void getProfile() {
        // Without an activity or a selected organization nothing starts: getProfileTask keeps its
        // old value and no loading dialog appears.
        if (getActivity() != null && getApplicationManager().getSelectedOrg() != null) {
            getProfileTask = new GetProfileTask(getActivity());
            GetProfileTask.Args args = getProfileTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), contactKey);
            getProfileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    protected void cancelTasks() {
        if (getProfileTask != null) {
            // cancel(true) also interrupts the background thread if the request is running, and a
            // cancelled task skips onPostExecute. Setting the field to null means the next
            // onResume builds a new task, because a cancelled AsyncTask cannot be run again.
            getProfileTask.cancel(true);
            getProfileTask = null;
        }
    }

    private void hideLoadingDialog() {
        // Without an activity there is no fragment manager in which to look up the dialog.
        if (getActivity() == null) {
            return;
        }
        LoadingDialog dlg = (LoadingDialog) getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag("LoadingDialog");
        // A dialog no longer attached to an activity has nothing to remove.
        // commitAllowingStateLoss lets the removal go through without an exception even after the
        // activity has saved its state.
        if (dlg != null && dlg.getActivity() != null) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(dlg)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Whether a failed response means the session was refused; the host then prompts for the
     * password again.
     */
    private boolean promptForLoginIfRefused(NetworkResponse response) {
        // A refused session is recognised only by comparing the server message with the
        // invalid-credentials text, so any other failure returns false and is left to the caller's
        // own error handling. The host activity is cast to BaseActivity to show the prompt.
        if (response.message != null
                && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))
                && getActivity() != null) {
            ((BaseActivity) getActivity()).promptForLogin(getActivity());
            return true;
        }
        return false;
    }

    /**
     * Loads the profile JSON; an empty or null contact key loads the signed-in user's profile.
     */
    public class GetProfileTask extends AsyncTask<GetProfileTask.Args, Void, NetworkResponse> {

        private Context context;

        public GetProfileTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() != null) {
                // The dialog is shown under the tag "LoadingDialog", which is the tag
                // hideLoadingDialog looks up; with no activity the load runs without a dialog.
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoading))
                        .show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            // Each execute passes a single Args, so only the first element is read.
            Args args = params[0];
            return NetworkManager.getInstance().getUserProfileJson(context, args.tenantCode, args.contactKey, false, false);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // A fragment that has left its activity has no views or context to update, so the
            // result is dropped.
            if (getActivity() == null) {
                return;
            }
            hideLoadingDialog();

            if (response.success) {
                // The profile comes back as the raw JSON string.
                profileJson = (String) response.data;
                setUpView();
            } else if (!promptForLoginIfRefused(response)) {
                Log.e(TAG, "GetProfileTask failed: " + response.message);
                Toast.makeText(context, R.string.ErrorUnableToLoadProfile, Toast.LENGTH_LONG).show();
            }
        }

        public class Args {
            public String tenantCode;
            public String contactKey;

            public Args(String tenantCode, String contactKey) {
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
            }
        }
    }

    /**
     * Sends a contact request to the member shown.
     */
    public class SendFriendRequestTask extends AsyncTask<SendFriendRequestTask.Args, Void, NetworkResponse> {

        private Context context;

        public SendFriendRequestTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The toast appears before the request is sent, on the main thread.
            Toast.makeText(context, R.string.QRCodeToastSendingRequest, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().sendFriendRequest(context, args.tenantCode, args.contactKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (getActivity() == null) {
                return;
            }

            if (response.success) {
                Toast.makeText(context, R.string.QRCodeToastRequestSent, Toast.LENGTH_SHORT).show();
            } else if (!promptForLoginIfRefused(response)) {
                Log.e(TAG, "SendFriendRequestTask failed: " + response.message);
                // The server's message is shown when there is one; otherwise the generic service
                // error text is shown.
                Toast.makeText(context, response.message != null ? response.message : getString(R.string.ErrorServiceUnavailable), Toast.LENGTH_LONG).show();
            }
        }

        public class Args {
            public String tenantCode;
            public String contactKey;

            public Args(String tenantCode, String contactKey) {
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
            }
        }
    }

    /**
     * Removes the member shown from the signed-in user's contacts.
     */
    public class UnfriendTask extends AsyncTask<UnfriendTask.Args, Void, NetworkResponse> {

        private Context context;

        public UnfriendTask(Context context) {
            this.context = context;
        }

        /**
         * Unlike the other two tasks, the removal request shows no dialog or toast before it is
         * sent.
         */
        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().unfriend(context, args.tenantCode, args.contactKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (getActivity() == null) {
                return;
            }

            if (response.success) {
                // The contact list changed, so the cached list is dropped and loaded fresh next time.
                NetworkManager.getInstance().clearCachedContactList(context, getApplicationManager().getSelectedOrg().getTenantCode());
                Toast.makeText(context, R.string.ProfileToastContactRemoved, Toast.LENGTH_SHORT).show();
            } else if (!promptForLoginIfRefused(response)) {
                Log.e(TAG, "UnfriendTask failed: " + response.message);
                Toast.makeText(context, response.message != null ? response.message : getString(R.string.ErrorServiceUnavailable), Toast.LENGTH_LONG).show();
            }
        }

        public class Args {
            public String tenantCode;
            public String contactKey;

            public Args(String tenantCode, String contactKey) {
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
            }
        }
    }
}
