/*
 * Shows one inbox entry (a private message, a friend request or a community invitation), looked up
 * by position in the application manager's inbox list, and lets the user act on it. newInstance
 * stores the sent flag and index as arguments, onCreate reads them back, and onCreateView binds
 * the views before calling setUpView, which sets exactly one of msg, fr or ci according to the
 * item's runtime type and fills the header, date, subject, body and avatar. markAsRead needs both
 * a visible hint and a received, unread message; its task writes the read flag back, lowers the
 * stored unread count and re-registers the device with that count. The accept and reject buttons
 * start RespondToRequestTask, which on success stores the updated item and finishes the host
 * activity.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.Objects;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.ErrorDialog;
import net.rd.android.membercentric.model.CommunityInvitation;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.InboxItem;
import net.rd.android.membercentric.model.InboxMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

/**
 * The inner task classes are non-static, so their callbacks read and change this fragment's fields
 * (msg, fr, ci, idx and the views) directly.
 */
public class InboxMessageDetailFragment extends BaseFragment {
    private static final String TAG = "InboxDetFrag";

    private ScrollView scrollView;
    private RoundedImageView avatar;
    private LinearLayout header;
    private TextView authorName;
    private TextView postedDate;
    private TextView subject;
    private TextView body;
    private Button confirm;
    private Button reject;
    private LinearLayout buttonsContainer;
    private ProgressBar spinner;

    /**
     * setUpView assigns at most one of these three per call, and every branch below tests them in
     * the order msg, fr, ci.
     */
    private InboxMessage msg = null;
    private FriendRequest fr = null;
    private CommunityInvitation ci = null;

    /**
     * Chooses between the "Sent to" wording and the received wording, picks which contact key the
     * header opens, and turns off mark-as-read and the request buttons.
     */
    private boolean isSent = false;
    /**
     * Updated only by setUserVisibleHint; markAsRead returns early while it is false, so onResume
     * alone never marks anything.
     */
    private boolean fragmentIsVisible = false;
    /**
     * Position in the application manager's inbox list, used both to read the item and to write
     * the changed item back after a task succeeds.
     */
    private int idx = 0;

    /**
     * The values go into the arguments bundle rather than fields so that they survive the fragment
     * being recreated; onCreate reads them back.
     */
    static InboxMessageDetailFragment newInstance(boolean isSent, int idx) {
        InboxMessageDetailFragment myFragment = new InboxMessageDetailFragment();

        Bundle args = new Bundle();
        args.putBoolean("isSent", isSent);
        args.putInt("idx", idx);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Fragments must be built through newInstance, since this reads the arguments bundle;
        // missing keys fall back to received and index 0.
        isSent = getArguments().getBoolean("isSent", false);
        idx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no selected organization or no parent container, the method returns an empty
        // placeholder view, and none of the view fields are bound.
        if(getApplicationManager().getSelectedOrg() != null && container != null) {

            // initializes the view
            View view = inflater.inflate(R.layout.inbox_message_detail_content, container, false);

            // sets the views
            header = (LinearLayout)view.findViewById(R.id.inboxMessageDetailHeaderContainer);
            scrollView = (ScrollView)view.findViewById(R.id.inboxMessageDetailScrollView);
            avatar = (RoundedImageView)view.findViewById(R.id.inboxMessageDetailIcon);
            authorName = (TextView)view.findViewById(R.id.inboxMessageDetailAuthorName);
            postedDate = (TextView)view.findViewById(R.id.inboxMessageDetailDate);
            subject = (TextView)view.findViewById(R.id.inboxMessageDetailSubject);
            body = (TextView)view.findViewById(R.id.inboxMessageDetailBody);
            confirm = (Button)view.findViewById(R.id.inboxMessageDetailButtonConfirm);
            reject = (Button)view.findViewById(R.id.inboxMessageDetailButtonReject);
            buttonsContainer = (LinearLayout)view.findViewById(R.id.inboxMessageDetailButtonsContainer);

            spinner = (ProgressBar)view.findViewById(R.id.inboxMessageDetailSpinner);

            // Must run after every findViewById above, because setUpView writes into all of these
            // fields.
            setUpView();

            return view;
        }

        return new View(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Covers the case where the visible hint arrived before setUpView had assigned msg, which
        // made the earlier markAsRead call do nothing.
        this.markAsRead();
    }

    @Override
    public void setUpView() {
        // The organization also supplies the link colour for the message body.
        final Organization org = getApplicationManager().getSelectedOrg();

        if(org != null && getActivity() != null) {
            String url;

            try {
                // If the lookup throws, the exception is logged and msg, fr and ci all stay null,
                // so the final else branch shows the error dialog.
                InboxItem inboxItem = getApplicationManager().getInboxItem(idx);

                if (inboxItem instanceof InboxMessage)
                    this.msg = (InboxMessage)inboxItem;
                else if (inboxItem instanceof FriendRequest)
                    this.fr = (FriendRequest)inboxItem;
                else if (inboxItem instanceof CommunityInvitation)
                    this.ci = (CommunityInvitation)inboxItem;
            } catch (Exception e) {
                Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());

                // The stack trace is printed only when the exception has no message, because the
                // log line above would then carry nothing useful.
                if(e.getMessage() == null)
                    e.printStackTrace();
            }

            if (this.msg != null) {
                if(isSent)
                    authorName.setText("Sent to " + msg.getToDisplayName());
                else
                    authorName.setText(msg.getFromDisplayName());

                // The sent time is moved into the device's default time zone, then formatted as
                // month abbreviation, day, year, "at", and the 12-hour time with AM/PM.
                postedDate.setText(this.msg.getSentOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy 'at' h:mm a"));
                subject.setText(this.msg.getSubject());

                // Line breaks are turned into <br /> before the HTML conversion. "A\r\nB" becomes
                // "A<br />B", and "A\n\nB" also becomes a single break, "A<br />B".
                String msgText = this.msg.getMessage().replace("\r\n", "<br />").replace("\n\n", "<br />");
                body.setText(Tools.convertHtml(msgText));
                body.setLinkTextColor(org.getHlColor());

                // The large image is used unless it is null, empty or the literal text "null";
                // otherwise the small image is used. The same three-way test is applied to the
                // chosen URL below.
                if(isSent) {
                    // header image link
                    if (msg.getLinkToRecipientLargeImage() != null && msg.getLinkToRecipientLargeImage().length() > 0 && !msg.getLinkToRecipientLargeImage().equals("null"))
                        url = msg.getLinkToRecipientLargeImage();
                    else
                        url = msg.getLinkToRecipientSmallImage();
                } else {
                    // header image link
                    if (msg.getLinkToSenderLargeImage() != null && msg.getLinkToSenderLargeImage().length() > 0 && !msg.getLinkToSenderLargeImage().equals("null"))
                        url = msg.getLinkToSenderLargeImage();
                    else
                        url = msg.getLinkToSenderSmallImage();
                }

                // Company avatars are shown whole in a rectangle and people as a cropped oval. The
                // nophoto drawable stays as the placeholder while Picasso loads, and it is used
                // directly when there is no usable URL.
                if (url != null && url.length() > 0 && !url.equals("null")) {
                    if (msg.isAuthorCompany()) {
                        avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        avatar.setOval(false);
                    }
                    else {
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatar.setOval(true);
                    }
                    Picasso.with(getActivity()).load(url).placeholder(R.drawable.nophoto).into(avatar);
                } else
                    avatar.setImageResource(R.drawable.nophoto);

                // Plain messages never offer accept or reject.
                buttonsContainer.setVisibility(View.GONE);

                //link profile page if header is clicked on
                header.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(InboxMessageDetailFragment.this.getActivity(), UserProfileActivity.class);
                        String contactKey;

                        // Sent messages open the recipient's profile and received ones open the
                        // sender's; a null, empty or "null" key shows a toast instead.
                        if(isSent)
                            contactKey = msg.getToContactKey();
                        else
                            contactKey = msg.getFromContactKey();

                        if(contactKey != null && contactKey.length() > 0 && !contactKey.equals("null")) {
                            intent.putExtra("ContactKey", contactKey);
                            startActivity(intent);
                        } else {
                            Toast.makeText(InboxMessageDetailFragment.this.getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else if (this.fr != null) {
                // The string templates contain a [Name] token. The subject gets the display name,
                // while the body gets only the first name.
                if(isSent) {
                    authorName.setText("Sent to " + this.fr.getDisplayName());
                    subject.setText(getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]", this.fr.getDisplayName()));
                    body.setText(getString(R.string.FriendRequestOutgoingBodyText).replace("[Name]", this.fr.getFirstName()));
                } else {
                    authorName.setText(this.fr.getDisplayName());
                    subject.setText(getString(R.string.FriendRequestSubjectLabel).replace("[Name]", this.fr.getDisplayName()));
                    body.setText(getString(R.string.FriendRequestBodyText).replace("[Name]", this.fr.getFirstName()));
                }

                postedDate.setText(this.fr.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy 'at' h:mm a"));

                if (this.fr.getLinkToLargeImage() != null && this.fr.getLinkToLargeImage().length() > 0 && !this.fr.getLinkToLargeImage().equals("null"))
                    url = this.fr.getLinkToLargeImage();
                else
                    url = this.fr.getLinkToSmallImage();

                if (url != null && url.length() > 0 && !url.equals("null")) {
                    if (fr.isSenderCompany()) {
                        avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        avatar.setOval(false);
                    }
                    else {
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatar.setOval(true);
                    }
                    Picasso.with(getActivity()).load(url).placeholder(R.drawable.nophoto).into(avatar);
                } else
                    avatar.setImageResource(R.drawable.nophoto);

                // The buttons appear only for a received request that is not yet active; sent
                // requests and already-accepted ones hide the container.
                if(!isSent && !this.fr.isActive()) {
                    buttonsContainer.setVisibility(View.VISIBLE);

                    // SRC_ATOP tints the button's existing background with the colour while
                    // keeping its shape.
                    confirm.getBackground().setColorFilter(getResources().getColor(R.color.AcceptButton), PorterDuff.Mode.SRC_ATOP);
                    confirm.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            RespondToRequestTask pendingRequestTask = new RespondToRequestTask(getActivity(), "FriendRequest");
                            // Args is an inner class of the task, so it has to be created through
                            // the task instance. The tenant code is read when the button is
                            // tapped, not when the view is built.
                            RespondToRequestTask.Args params = pendingRequestTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), true, fr.getFriendRequestRecordKey());
                            pendingRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        }
                    });

                    reject.getBackground().setColorFilter(getResources().getColor(R.color.RejectButton), PorterDuff.Mode.SRC_ATOP);
                    reject.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            RespondToRequestTask pendingRequestTask = new RespondToRequestTask(getActivity(), "FriendRequest");
                            RespondToRequestTask.Args params = pendingRequestTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), false, fr.getFriendRequestRecordKey());
                            pendingRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        }
                    });
                } else {
                    buttonsContainer.setVisibility(View.GONE);
                }

                //link profile page if header is clicked on
                header.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(InboxMessageDetailFragment.this.getActivity(), UserProfileActivity.class);
                        String contactKey;

                        // For a sent request the header opens the requestee's profile, and for a
                        // received one it opens the requester's.
                        if(isSent)
                            contactKey = fr.getRequesteeContactKey();
                        else
                            contactKey = fr.getRequestedByContactKey();

                        if(contactKey != null && contactKey.length() > 0 && !contactKey.equals("null")) {
                            intent.putExtra("ContactKey", contactKey);
                            startActivity(intent);
                        } else {
                            Toast.makeText(InboxMessageDetailFragment.this.getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else if (this.ci != null) {
                // Invitations are always shown as received: isSent is not consulted anywhere in
                // this branch.
                authorName.setText(this.ci.getInvitedByDisplayName());
                postedDate.setText(this.ci.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy 'at' h:mm a"));
                subject.setText(getString(R.string.CommunityInvitationSubjectLabel));
                body.setText(Tools.convertHtml(this.ci.getInvitationText()));

                if (this.ci.getLinkToInvitedByLargeImage() != null && this.ci.getLinkToInvitedByLargeImage().length() > 0 && !this.ci.getLinkToInvitedByLargeImage().equals("null"))
                    url = this.ci.getLinkToInvitedByLargeImage();
                else
                    url = this.ci.getLinkToInvitedBySmallImage();

                if (url != null && url.length() > 0 && !url.equals("null")) {
                    if (ci.isSenderCompany()) {
                        avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        avatar.setOval(false);
                    }
                    else {
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatar.setOval(true);
                    }
                    Picasso.with(getActivity()).load(url).placeholder(R.drawable.nophoto).into(avatar);
                } else
                    avatar.setImageResource(R.drawable.nophoto);

                postedDate.setText(ci.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy 'at' h:mm a"));

                // The buttons are shown whenever the invitation is not active. Unlike the
                // friend-request branch, their backgrounds are not tinted.
                if(!ci.isActive()) {
                    buttonsContainer.setVisibility(View.VISIBLE);

                    confirm.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            RespondToRequestTask pendingRequestTask = new RespondToRequestTask(getActivity(), "CommunityInvitation");
                            RespondToRequestTask.Args params = pendingRequestTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), true, ci.getCommunityInvitationKey());
                            pendingRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        }
                    });

                    reject.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            RespondToRequestTask pendingRequestTask = new RespondToRequestTask(getActivity(), "CommunityInvitation");
                            RespondToRequestTask.Args params = pendingRequestTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), false, ci.getCommunityInvitationKey());
                            pendingRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        }
                    });
                } else {
                    buttonsContainer.setVisibility(View.GONE);
                }

                //link profile page if header is clicked on
                header.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(InboxMessageDetailFragment.this.getActivity(), UserProfileActivity.class);
                        String contactKey = ci.getInvitedByContactKey();
                        // Both keys are logged, but only the invited-by key is used to open the
                        // profile.
                        Log.v(TAG, "ContactKey: " + ci.getContactKey());
                        Log.v(TAG, "InvitedByContactKey: " + ci.getInvitedByContactKey());
                        if(contactKey != null && contactKey.length() > 0 && !contactKey.equals("null")) {
                            intent.putExtra("ContactKey", contactKey);
                            startActivity(intent);
                        } else {
                            Toast.makeText(InboxMessageDetailFragment.this.getActivity(), R.string.ErrorUnableToLoadProfile, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                // Reached when the lookup threw or returned a type that none of the three checks
                // match.
                Log.e(TAG, "Unable to load message");
                if(getActivity() != null) {
                    ErrorDialog myDialog = ErrorDialog.newInstance(getString(R.string.ErrorUnableToLoad));
                    myDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
                }
            }

            // The view may be reused for another item, so scrolling to the top keeps the new
            // content from opening part-way down.
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Sends the read receipt for msg off the main thread. On success it also updates the local
     * copy, the stored unread count and the server-side badge count.
     */
    public class MarkAsReadTask extends AsyncTask<MarkAsReadTask.Args, Void, NetworkResponse> {
        private Context context;

        public MarkAsReadTask(Context contextIn) {
            this.context = contextIn;
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            Args params = args[0];

            return NetworkManager.getInstance().markInboxMessageAsRead(context, params.tenantCode, params.messageKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);

            // If the fragment is no longer attached to an activity, the result is ignored, because
            // the code below needs the activity, the resources and the application manager.
            if(getActivity() == null)
                return;

            // Only msg is updated here, even though the task is only ever started for a message.
            // Writing it back at idx lets other screens see it as read.
            if(networkResponse.success) {
                if (msg != null) {
                    msg.setRead(true);
                    getApplicationManager().setInboxItem(idx, msg);
                    String tenantCode = getApplicationManager().getSelectedOrg().getTenantCode();

                    // The stored count is lowered by one and clamped at zero: 3 becomes 2, and 0,
                    // or any negative value, becomes 0.
                    int unreadCount = PreferencesManager.getUnreadMessageCount(context, tenantCode);
                    if (unreadCount > 0)
                        unreadCount--;
                    else
                        unreadCount = 0;
                    PreferencesManager.setUnreadMessageCount(context, tenantCode, unreadCount);

                    // The new unread count is reported through registerForNotifications so the
                    // server-side count matches the local one.
                    RegisterDeviceTask registerTask = new RegisterDeviceTask(context);
                    RegisterDeviceTask.Args params = Objects.requireNonNull(registerTask).new Args(getApplicationManager().getSelectedOrg().getTenantCode(),
                            PreferencesManager.getSelfContactKey(context, getApplicationManager().getSelectedOrg().getTenantCode()),
                            unreadCount, getApplicationManager().isBrandedVersion(), getApplicationManager().getAndroidId());

                    registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                }
            } else {
                // The server message is compared with the localized invalid-credentials string; a
                // match sends the user to log in, and any other failure is only logged.
                if(!networkResponse.success && networkResponse.message != null && networkResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                } else {
                    // fail silently
                    Log.e(TAG, "MarkAsReadTask failed: " + networkResponse.message);
                }
            }
        }

        protected class Args {
            public String tenantCode;
            public String messageKey;

            public Args(String tenantCode, String messageKey) {
                this.tenantCode = tenantCode;
                this.messageKey = messageKey;
            }
        }
    }

    /**
     * Sent items are never marked, and neither is a fragment that is not currently the visible
     * page.
     */
    public void markAsRead() {
        if(this.isSent || !this.fragmentIsVisible)
            return;

        // Only unread plain messages qualify, so friend requests and invitations are never marked.
        // If msg has not been set yet, nothing happens and a later onResume retries.
        if(this.msg != null && !this.msg.isRead() && getActivity() != null) {
            MarkAsReadTask readTask = new MarkAsReadTask(getActivity());
            MarkAsReadTask.Args params = readTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), this.msg.getMessageKey());
            readTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Stored before markAsRead runs, because markAsRead checks this field.
        this.fragmentIsVisible = isVisibleToUser;

        if (this.fragmentIsVisible)
            this.markAsRead();
    }

    /**
     * The itemType string, "FriendRequest" or "CommunityInvitation", selects the accept or reject
     * endpoint. isAccept is copied from the arguments so that onPostExecute can pick the matching
     * toast.
     */
    public class RespondToRequestTask extends AsyncTask<RespondToRequestTask.Args, Void, NetworkResponse> {
        private Context context;
        private String itemType;
        private boolean isAccept;

        public RespondToRequestTask(Context contextIn, String typeIn) {
            this.context = contextIn;
            this.itemType = typeIn;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Hiding the buttons while the request runs stops a second tap from sending a
            // duplicate response.
            buttonsContainer.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            Args params = args[0];
            // Saved on the task because onPostExecute receives only the response and not the
            // arguments.
            this.isAccept = params.isAccept;

            if (this.itemType.equals("FriendRequest")) {
                if (params.isAccept)
                    return NetworkManager.getInstance().acceptFriendRequest(context, params.tenantCode, params.key);
                else
                    return NetworkManager.getInstance().rejectFriendRequest(context, params.tenantCode, params.key);
            } else if (this.itemType.equals("CommunityInvitation")) {
                if (params.isAccept)
                    return NetworkManager.getInstance().acceptCommunityInvitation(context, params.tenantCode, params.key);
                else
                    return NetworkManager.getInstance().rejectCommunityInvitation(context, params.tenantCode, params.key);
            } else {
                // Any other type string yields a failed response, which leads to the failure
                // branch and shows the buttons again.
                return new NetworkResponse(false);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);

            if(getActivity() == null)
                return;

            spinner.setVisibility(View.GONE);

            if(networkResponse.success) {
                // fr is checked before ci, matching setUpView. Accepting a friend request clears
                // the cached contact list for the tenant because the user has a new contact;
                // rejecting still writes the item back, unchanged.
                if (fr != null) {
                    if(this.isAccept) {
                        fr.setActive(true);

                        NetworkManager.getInstance().clearCachedContactList(context, getApplicationManager().getSelectedOrg().getTenantCode());
                        Toast.makeText(context, R.string.InboxDetailFriendRequestConfirmed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.InboxDetailFriendRequestRejected, Toast.LENGTH_SHORT).show();
                    }

                    getApplicationManager().setInboxItem(idx, fr);
                } else if (ci != null) {
                    if(this.isAccept) {
                        ci.setActive(true);

                        Toast.makeText(context, R.string.InboxDetailCommunityInvitationConfirmed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.InboxDetailCommunityInvitationRejected, Toast.LENGTH_SHORT).show();
                    }

                    getApplicationManager().setInboxItem(idx, ci);
                }

                // On success the host activity is closed, so the screen does not stay on a request
                // that has already been answered.
                if(getActivity() != null)
                    getActivity().finish();
            } else {
                if(!networkResponse.success && networkResponse.message != null && networkResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                } else {
                    // The buttons come back so the user can retry; the spinner was already hidden
                    // above.
                    buttonsContainer.setVisibility(View.VISIBLE);
                    Log.e(TAG, "RespondToRequestTask failed: " + networkResponse.message);
                }
            }
        }

        protected class Args {
            public String tenantCode;
            public boolean isAccept;
            public String key;

            public Args(String tenantCodeIn, boolean isAcceptIn, String keyIn) {
                this.tenantCode = tenantCodeIn;
                this.isAccept = isAcceptIn;
                this.key = keyIn;
            }
        }
    }

    /**
     * Sends the tenant, the user's own contact key, the unread count, the branded flag and the
     * device id to registerForNotifications. The result is only logged.
     */
    public class RegisterDeviceTask extends AsyncTask<RegisterDeviceTask.Args, Void, NetworkResponse> {
        private Context context;

        public RegisterDeviceTask(Context contextIn) {
            this.context = contextIn;
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            Args params = args[0];

            return NetworkManager.getInstance().registerForNotifications(context, params.tenantCode, params.contactKey, params.unreadMessageCount, params.isBranded, params.androidId);
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);

            // Skips the log output once the fragment has left its activity.
            if(getActivity() == null)
                return;

            if(networkResponse.success) {
                Log.d(TAG, "RegisterDeviceTask succeeded");
            } else {
                Log.e(TAG, "RegisterDeviceTask failed: " + networkResponse.message);
            }
        }

        public class Args {
            public String tenantCode;
            public String contactKey;
            public int unreadMessageCount;
            public boolean isBranded;
            public String androidId;

            public Args(String tenantCode, String contactKey, int unreadMessageCount, boolean isBranded, String androidId) {
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
                this.unreadMessageCount = unreadMessageCount;
                this.isBranded = isBranded;
                this.androidId = androidId;
            }
        }
    }
}
