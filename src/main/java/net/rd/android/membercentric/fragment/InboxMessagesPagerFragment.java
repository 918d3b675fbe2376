/*
 * Shows the inbox items held by the application manager as swipeable pages, one detail fragment
 * per item. A floating action menu can reply to the item on screen, forward it in the app, forward
 * it by email, or delete it. onCreate reads the item type, sent flag and starting index from the
 * arguments. onCreateView wires the buttons and then calls setUpView, which loads the items into
 * the adapter and jumps to the starting index once. Each button maps the pager's current position
 * back to an item through getInboxItem and builds an intent for that kind of item, while delete
 * confirms first and then runs DeleteMessageTask off the main thread.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.InboxMessageComposeActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.CommunityInvitation;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.InboxItem;
import net.rd.android.membercentric.model.InboxMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

public class InboxMessagesPagerFragment extends BaseFragment {

    /**
     * Tag for every log line written by this fragment and its inner task.
     */
    private static final String TAG = "InboxPagFrag";

    /**
     * Stays null until setUpView runs; setActionBarTitle returns early while it is null.
     */
    private PagerAdapter adapter = null;
    private ViewPager pager;
    /**
     * Replaced in setUpView by the list from the application manager. It starts empty so getCount
     * yields 0 before then.
     */
    private List<InboxItem> messages = new ArrayList<InboxItem>();
    /**
     * Only compared with "InboxMessage", to decide whether the delete button stays in the menu.
     */
    private String inboxItemType;
    /**
     * True when the pages show items the user sent. It blocks reply, removes delete, and switches
     * friend-request labels to their outgoing wording.
     */
    private boolean isSent = false;
    /**
     * Page to open first. setUpView sets it to -1 after its first use, so later calls keep
     * whatever page is showing.
     */
    private int selectedIdx = 0;

    private FloatingActionsMenu fabMenu;
    private FloatingActionButton fabReply;
    private FloatingActionButton fabForwardAsMessage;
    private FloatingActionButton fabForwardAsEmail;
    private FloatingActionButton fabDelete;

    /**
     * Android re-creates fragments through a public no-argument constructor, so all inputs arrive
     * through the arguments bundle instead.
     */
    public InboxMessagesPagerFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Assumes arguments were set. Missing keys fall back to an incoming "InboxMessage" list
        // opened at page 0.
        this.inboxItemType = getArguments().getString("MessageType", "InboxMessage");
        this.isSent = getArguments().getBoolean("isSent", false);
        this.selectedIdx = getArguments().getInt("idx", 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();

        // With no organisation or no container, a blank view is returned. No buttons are wired and
        // setUpView is not called, so pager stays null.
        if(org == null || container == null) { return new View( getActivity() ); }

        View rootView = inflater.inflate(R.layout.pager_inbox, container, false);

        this.pager = (ViewPager) rootView.findViewById(R.id.pager);
        this.fabMenu = (FloatingActionsMenu) rootView.findViewById(R.id.fab);
        this.fabReply = (FloatingActionButton) rootView.findViewById(R.id.fabReply);
        this.fabForwardAsMessage = (FloatingActionButton) rootView.findViewById(R.id.fabFowardAsDirectMessage);
        this.fabForwardAsEmail = (FloatingActionButton) rootView.findViewById(R.id.fabForwardAsEmail);
        this.fabDelete = (FloatingActionButton) rootView.findViewById(R.id.fabDelete);

        int pressedColor;
        // One darkened shade of the organisation's highlight colour is used as the pressed colour
        // for all four buttons.
        pressedColor = Tools.getDarkenedColor(org.getHlColor());

        // Handle fab 'reply' button action
        fabReply.setColorNormal(org.getHlColor());
        fabReply.setColorPressed(pressedColor);
        fabReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InboxMessage msg = null;
                FriendRequest fr = null;
                CommunityInvitation ci = null;

                // getInboxItem is asked for the pager's position, so the application manager's
                // list must be in the same order as messages, which the adapter pages over.
                try {
                    // Determine type of Inbox Item and load early
                    InboxItem item = getApplicationManager().getInboxItem(pager.getCurrentItem());
                    if( item instanceof InboxMessage ) msg = (InboxMessage) item;
                    else if( item instanceof FriendRequest ) fr = (FriendRequest) item;
                    else if( item instanceof CommunityInvitation ) ci = (CommunityInvitation) item;
                } catch(Exception e) {
                    // A failed lookup is only logged. msg, fr and ci all stay null, so no intent
                    // starts, but the menu still collapses.
                    Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());
                    // The stack trace is printed only when there is no message, since a non-null
                    // message is already in the log line.
                    if(e.getMessage() == null) e.printStackTrace();
                }

                // Implement reply
                if( isSent ) {
                    // Items the user sent cannot be replied to. Returning here skips
                    // fabMenu.collapse, so the menu stays open behind the toast.
                    Toast.makeText(getActivity(), getString(R.string.ErrorCannotReplyToOwnMessage), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // A reply to a message carries MessageKey and the original subject. The body
                    // quotes the original: three blank lines, a dashed separator, the sender, the
                    // send time in the device's zone (for example "Mar 5, 2015 3:07 PM"), a blank
                    // line, then the text.
                    if (msg != null) {    // Reply to an inbox message
                        Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                        intent.putExtra("MessageKey", msg.getMessageKey());
                        intent.putExtra("Subject", msg.getSubject());
                        intent.putExtra("RecipientName", msg.getFromDisplayName());
                        intent.putExtra("Body", "\n\n\n----------\n" + msg.getFromDisplayName() + "\n" +
                                msg.getSentOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") + "\n\n" + msg.getMessage());
                        // NO_HISTORY keeps the compose screen off the back stack once the user
                        // leaves it. The forward intents do not set this flag.
                        intent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
                        startActivity(intent);
                    } else if (fr != null) {    // Reply to a friend request
                        Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                        // Friend requests have no message to thread under, so the reply is
                        // addressed by the requester's ContactKey. "[Name]" in the body template
                        // becomes the first name.
                        intent.putExtra("ContactKey", fr.getRequestorContactKey());
                        intent.putExtra("RecipientName", fr.getDisplayName());
                        intent.putExtra("Body", "\n\n\n----------\n" +
                                getString(R.string.FriendRequestBodyText).replace("[Name]", fr.getFirstName()) + "\n" +
                                fr.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a"));
                        intent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
                        startActivity(intent);
                    } else if (ci != null) {    // Reply to a community invitation
                        Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                        intent.putExtra("ContactKey", ci.getInvitedByContactKey());
                        intent.putExtra("RecipientName", ci.getInvitedByDisplayName());
                        // Unlike a message quote, the invitation quote puts the date before the
                        // inviter's name, followed by the invitation text.
                        intent.putExtra("Body", "\n\n\n----------\n" + ci.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") + "\n" +
                                ci.getInvitedByDisplayName() + "\n\n" + ci.getInvitationText());
                        intent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
                        startActivity(intent);
                    }
                    fabMenu.collapse();
                }
                catch(Exception e)
                {
                    // Any exception while building or starting the intent lands here. Because
                    // collapse sits inside the try, the menu stays expanded after this toast.
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        // Handle fab 'forward as direct message' button action
        fabForwardAsMessage.setColorNormal(org.getHlColor());
        fabForwardAsMessage.setColorPressed(pressedColor);
        fabForwardAsMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InboxMessage msg = null;
                FriendRequest fr = null;
                CommunityInvitation ci = null;

                try {
                    // Determine type of Inbox Item and load early
                    InboxItem item = getApplicationManager().getInboxItem(pager.getCurrentItem());
                    if (item instanceof InboxMessage) msg = (InboxMessage) item;
                    else if (item instanceof FriendRequest) fr = (FriendRequest) item;
                    else if (item instanceof CommunityInvitation) ci = (CommunityInvitation) item;
                } catch (Exception e) {
                    Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());
                    if (e.getMessage() == null) e.printStackTrace();
                }

                try {
                    if (msg != null) {    // Forward an inbox message
                        Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                        // A forward carries no MessageKey or recipient, so the compose screen
                        // starts a new message. Its subject gets an "FW: " prefix, so "Meeting"
                        // becomes "FW: Meeting".
                        intent.putExtra("Subject", "FW: " + msg.getSubject());
                        intent.putExtra("Body", "\n\n\n----------\n" + msg.getFromDisplayName() + "\n" +
                                msg.getSentOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") + "\n\n" + msg.getMessage());
                        startActivity(intent);
                    } else if (fr != null) {    // Forward a friend request
                        Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                        // Sent friend requests use the outgoing subject and body templates. Both
                        // variants fill "[Name]" the same way: display name in the subject, first
                        // name in the body.
                        if( isSent ) {
                            intent.putExtra("Subject", "FW: " + getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]", fr.getDisplayName()));
                            intent.putExtra("Body", "\n\n\n----------\n" +
                                    getString(R.string.FriendRequestOutgoingBodyText).replace("[Name]", fr.getFirstName()) + "\n" +
                                    fr.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a"));
                        } else {
                            intent.putExtra("Subject", "FW: " + getString(R.string.FriendRequestSubjectLabel).replace("[Name]", fr.getDisplayName()));
                            intent.putExtra("Body", "\n\n\n----------\n" +
                                    getString(R.string.FriendRequestBodyText).replace("[Name]", fr.getFirstName()) + "\n" +
                                    fr.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a"));
                        }
                        startActivity(intent);
                    } else if (ci != null) {    // Forward a community invitation
                        Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                        // The invitation subject is the fixed label with no "FW: " prefix, unlike
                        // the other two kinds.
                        intent.putExtra("Subject",  getString(R.string.CommunityInvitationSubjectLabel));
                        intent.putExtra("Body", "\n\n\n----------\n" + ci.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") + "\n" +
                                ci.getInvitedByDisplayName() + "\n\n" + ci.getInvitationText());
                        startActivity(intent);
                    }
                    fabMenu.collapse();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        // Handle fab 'forward as email' button action
        fabForwardAsEmail.setColorNormal(org.getHlColor());
        fabForwardAsEmail.setColorPressed(pressedColor);
        fabForwardAsEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InboxMessage msg = null;
                FriendRequest fr = null;
                CommunityInvitation ci = null;

                try {
                    // Determine type of Inbox Item and load early
                    InboxItem item = getApplicationManager().getInboxItem(pager.getCurrentItem());
                    if( item instanceof InboxMessage ) msg = (InboxMessage) item;
                    else if( item instanceof FriendRequest ) fr = (FriendRequest) item;
                    else if( item instanceof CommunityInvitation ) ci = (CommunityInvitation) item;
                } catch(Exception e) {
                    Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());
                    if(e.getMessage() == null) e.printStackTrace();
                }

                try {
                    if (msg != null) {    // Forward an inbox message
                        // ACTION_SEND hands the subject and text to another app the system picks.
                        // No recipient is set, and the text uses the same quote layout as the
                        // in-app forward.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "FW: " + msg.getSubject());
                        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n----------\n" + msg.getFromDisplayName() + "\n" +
                                msg.getSentOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") + "\n\n" + msg.getMessage());
                        // If no installed app accepts the intent, startActivity throws
                        // ActivityNotFoundException, which the catch below turns into the
                        // missing-feature toast.
                        startActivity(intent);
                    } else if (fr != null) {    // Forward a friend request
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        if( isSent ) {
                            intent.putExtra(Intent.EXTRA_SUBJECT,  "FW: " + getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]", fr.getDisplayName()));
                            intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n----------\n" +
                                    getString(R.string.FriendRequestOutgoingBodyText).replace("[Name]", fr.getFirstName()) + "\n" +
                                    fr.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a"));
                        } else {
                            intent.putExtra(Intent.EXTRA_SUBJECT,  "FW: " + getString(R.string.FriendRequestSubjectLabel).replace("[Name]", fr.getDisplayName()));
                            intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n----------\n" + getString(R.string.FriendRequestBodyText).replace("[Name]", fr.getFirstName()) + "\n" +
                                    fr.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a"));
                        }
                        startActivity(intent);
                    } else if (ci != null) {    // Forward a community invitation
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.CommunityInvitationSubjectLabel));
                        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n----------\n" + ci.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") + "\n" +
                                ci.getInvitedByDisplayName() + "\n\n" + ci.getInvitationText());
                        startActivity(intent);
                    }
                    fabMenu.collapse();
                } catch(Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        // Handle fab 'delete' button action
        if(!inboxItemType.equals("InboxMessage") || isSent) {
            // Delete is offered only for received InboxMessage lists. Otherwise the button is
            // removed and its listener is never set.
            fabMenu.removeButton(fabDelete);
        } else {
            fabDelete.setColorNormal(org.getHlColor());
            fabDelete.setColorPressed(pressedColor);
            fabDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InboxMessage msg = null;
                    try {
                        // Only InboxMessage items can be deleted. For any other kind msg stays
                        // null, no dialog opens, and the menu just collapses.
                        InboxItem item = getApplicationManager().getInboxItem(pager.getCurrentItem());
                        if( item instanceof InboxMessage ) {
                            msg = (InboxMessage) item;
                        }
                    } catch(Exception e) {
                        Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());
                        if(e.getMessage() == null) e.printStackTrace();
                    }
                    if( msg != null ) {
                        // Only the message key travels on. The organisation is read again when the
                        // user confirms.
                        displayDeleteConfirmation(msg.getMessageKey());
                    }
                    fabMenu.collapse();
                }
            });
        }

        // Must run after pager is assigned above, since setUpView gives it the adapter.
        setUpView();

        return rootView;
    }

    @Override
    public void setUpView() {
        // Leaves the view unchanged when no organisation is selected or the fragment is detached
        // from its activity.
        if(getApplicationManager().getSelectedOrg() == null) return;
        if(getActivity() == null) return;

        // A new adapter is built on every call, so the page fragments are re-created from the
        // current list.
        messages = getApplicationManager().getInboxItems();
        adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(adapter);
        // Set current page if idx was passed during construction
        if(selectedIdx >= 0) {
            // For example, selectedIdx 3 with five items opens page 3. With three items the index
            // is out of range and the hosting activity is closed instead.
            if( messages != null && messages.size() > selectedIdx ) {
                pager.setCurrentItem(selectedIdx);
                setActionBarTitle(selectedIdx);
            } else {
                Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                if(getActivity() != null) getActivity().finish();
            }
            // Cleared after the first attempt, so a later refresh does not jump back to the
            // starting page.
            selectedIdx = -1;
        }
    }

    private void setActionBarTitle(int pos) {
        if(adapter == null) return;
        // The hosting activity must be a BaseActivity with a support action bar, or the cast
        // fails.
        ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(adapter.getPageTitle(pos));
        actionBar.setSubtitle(adapter.getPageSubtitle(pos));
    }

    /**
     * The dialog is shown under the tag "YesNoDialog", and both listener methods find it again by
     * that same tag to remove it.
     */
    private void displayDeleteConfirmation(final String msgKey) {
        YesNoDialog dialog = YesNoDialog.newInstance(
                getActivity(), 0,
                getString(R.string.DialogMessageDeleteMessageConfirmationTitle),
                getString(R.string.DialogMessageDeleteMessageConfirmation),
                getString(android.R.string.yes),
                getString(android.R.string.no));
        dialog.setYesNoDialogListener(new YesNoDialogListener() {
            @Override
            public void onPositiveActionSelected() {
                // Ensure dialog is dismissed
                YesNoDialog dialog = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                // commitAllowingStateLoss lets the removal go through even if the activity has
                // already saved its state, instead of throwing.
                if (dialog != null && dialog.getActivity() != null)
                    getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();

                // Perform action
                DeleteMessageTask task = new DeleteMessageTask(getActivity());
                // Args is an inner class, so it needs a task instance to be created. The tenant
                // code comes from the organisation selected at the moment of confirmation.
                DeleteMessageTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), msgKey);
                // THREAD_POOL_EXECUTOR lets the delete run alongside other tasks rather than queue
                // behind them on the serial default executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            }

            @Override
            public void onNegativeActionSelected() {
                // Ensure dialog is dismissed
                YesNoDialog dialog = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (dialog != null && dialog.getActivity() != null)
                    getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
    }

    /**
     * FragmentStatePagerAdapter keeps only the pages near the current one alive and saves the
     * state of the rest. It runs on the child fragment manager, so its pages belong to this
     * fragment.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        Context context;

        public PagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Called whenever a page becomes the current one, so swiping keeps the action bar
            // title and subtitle in step with the visible item.
            super.setPrimaryItem(container, position, object);
            setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            // The page count follows the size of messages, the same list that getPageTitle and
            // getPageSubtitle index into.
            return messages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // The detail page gets only the sent flag and its position, so it must look up its own
            // item in the same order as this list.
            return InboxMessageDetailFragment.newInstance(isSent, position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside the list, or an empty slot, give an empty title instead of an
            // exception.
            if( messages == null || position >= messages.size() || position < 0 ) return "";
            InboxItem item = messages.get(position);
            if(item == null) return "";
            if (item instanceof InboxMessage) {
                return ((InboxMessage) item).getSubject();
            } else if(item instanceof FriendRequest) {
                // Friend-request titles fill "[Name]" with the display name, using the outgoing
                // label when isSent is true.
                if( isSent ) return getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]", ((FriendRequest)item).getDisplayName());
                else return getString(R.string.FriendRequestSubjectLabel).replace("[Name]", ((FriendRequest)item).getDisplayName());
            } else if(item instanceof CommunityInvitation) {
                return getString(R.string.CommunityInvitationSubjectLabel);
            }

            return null;
        }

        /**
         * Subtitle for the action bar: the sender for messages, and the same label as the title
         * for friend requests. Invitations and unknown kinds give null.
         */
        public CharSequence getPageSubtitle(int position) {
            if( messages == null || position >= messages.size() || position < 0 ) return "";
            InboxItem item = messages.get(position);
            if(item == null) return "";
            if (item instanceof InboxMessage) {
                return ((InboxMessage) item).getFromDisplayName();
            } else if(item instanceof FriendRequest) {
                if( isSent ) return getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]", ((FriendRequest)item).getDisplayName());
                else return getString(R.string.FriendRequestSubjectLabel).replace("[Name]", ((FriendRequest)item).getDisplayName());
            } else if(item instanceof CommunityInvitation) {
                return null;
            }
            return null;
        }
    }

    /**
     * An inner class, so it reaches the fragment's getActivity and getString while it runs.
     */
    public class DeleteMessageTask extends AsyncTask<DeleteMessageTask.Args, Void, NetworkResponse> {

        /**
         * Handed to NetworkManager on the background thread.
         */
        private Context context;

        protected class Args {
            public String tenantCode;
            public String messageKey;

            public Args(String tenantCode, String messageKey) {
                this.tenantCode = tenantCode;
                this.messageKey = messageKey;
            }
        }

        public DeleteMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingDialog dialog = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
            // The tag "LoadingDialog" must match the lookup in onPostExecute, which removes the
            // dialog.
            dialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            // Only the first Args is used. Its key is wrapped in a one-element list because
            // deleteInboxMessages takes a list of keys.
            Args arg = args[0];
            ArrayList<String> msgKeys = new ArrayList<String>();
            msgKeys.add(arg.messageKey);
            NetworkResponse response = NetworkManager.getInstance().deleteInboxMessages(context, arg.tenantCode, msgKeys);
            return response;
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);

            // If the fragment has been detached by the time the request ends, there is no UI to
            // update and the loading dialog is left as is.
            if (getActivity() == null) return;

            // The response is read without a null check, so the delete call must always return a
            // response object.
            // Ensure dialog is dismissed
            LoadingDialog dialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (dialog != null && dialog.getActivity() != null)
                getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            // On success the hosting activity is closed, since the deleted page can no longer be
            // shown. A failure whose message equals the invalid-credentials text prompts for login
            // instead.
            if (networkResponse.success) {
                // Close activity
                getActivity().finish();
            } else if (!networkResponse.success && networkResponse.message != null &&
                    networkResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                // Every other failure is logged, and shown as a toast only when the response has a
                // message.
                Log.e(TAG, "DeleteMessageTask failed: " + networkResponse.message);
                if (networkResponse.message != null)
                    Toast.makeText(getActivity(), networkResponse.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
