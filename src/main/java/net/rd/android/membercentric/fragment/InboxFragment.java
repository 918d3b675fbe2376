/*
 * Shows the member's inbox for the selected organization as one list that switches between three
 * kinds of item: messages, friend requests and community invitations. Messages and friend requests
 * can be viewed either as received or as sent. A mode button, pull-to-refresh, resume or the sent
 * toggle starts a GetItemsTask. Its result is stored by setInboxMessages, setFriendRequests or
 * setCommunityInvitations, and setUpView then sorts the items, builds message previews and hands
 * the list to InboxAdapter. Long-pressing a received message opens an action mode whose
 * mark-as-read and delete actions run background tasks against the server. Unread counts gathered
 * along the way are sent back to the server through device registration for push notifications.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.InboxDetailActivity;
import net.rd.android.membercentric.activity.InboxMessageComposeActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.CommunityInvitation;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.InboxItem;
import net.rd.android.membercentric.model.InboxMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.DateTimeUtils;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Class for inbox view controller
 */
public class InboxFragment extends BaseFragment {

    /**
     * Log tag used by the fragment and by all of its inner tasks.
     */
    private static final String TAG = "InboxActivity";

    /**
     * Holds the most recent fetch task. Each getMessages, getFriendRequests or
     * getCommunityInvitations call replaces it, and cancelTasks cancels only the task held here.
     */
    private GetItemsTask getItemsTask;

    private SwipeRefreshLayout ptrLayout;
    private ListView listView;
    /**
     * Null until the first setUpView that finds at least one item. Later loads replace the
     * adapter's lists instead of building a new adapter.
     */
    private InboxAdapter adapter = null;
    private TextView noItems;

    /**
     * Items of the current mode, in display order. The adapter is built on this same list object,
     * so refilling it in setUpView changes what the adapter's getItem and getCount return.
     */
    private ArrayList<InboxItem> items = new ArrayList<InboxItem>();
    private Menu menu;
    private MenuItem searchActionView = null;

    /**
     * Latest server result for each kind of item. Each list is replaced whole by its setter, and
     * setUpView copies into items only the one that matches currentMode.
     */
    private ArrayList<InboxMessage> inboxMessages = new ArrayList<InboxMessage>();
    private ArrayList<FriendRequest> friendRequests = new ArrayList<FriendRequest>();
    private ArrayList<CommunityInvitation> communityInvitations = new ArrayList<CommunityInvitation>();
    private RadioButton messagesButton;
    private RadioButton friendRequestsButton;
    private RadioButton communityInvitationsButton;

    /**
     * Holds one of "InboxMessage", "FriendRequest" or "CommunityInvitation". The same strings
     * serve as GetItemsTask item types, as the row type tags read back by the click handlers, and
     * as the MessageType extra sent to the detail screen.
     */
    private String currentMode = "InboxMessage";
    /**
     * Flipped by the sent menu item. It is read when a fetch starts and again while rows are
     * bound, where it chooses recipient or sender names and images and hides the unread dot.
     */
    private boolean showSentItems = false;
    private FloatingActionButton fabCompose;
    /**
     * Lets onResume show the modal loading dialog only on the first load; later resumes refresh
     * without it.
     */
    private boolean initialLoad = true;

    /**
     * Running total sent to the server by registerDevice. Each setter moves it by the change in
     * its own count instead of adding up all three counts again.
     */
    private int totalUnreadItems = 0;
    private int unreadMessages = 0;
    private int unreadFriendRequests = 0;
    private int unreadCommunityInvitations = 0;

    /**
     * Non-null only while the bulk-selection mode is open. ActionModeCallback.onCreateActionMode
     * sets it and onDestroyActionMode clears it. While it is set, tapping a row toggles its
     * checkbox instead of opening the item.
     */
    private ActionMode actionMode = null;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Show the header menu items
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get the selected organization
        final Organization org = getApplicationManager().getSelectedOrg();

        // Without an organization or container, return an empty view
        if (org == null || container == null) {
            // A blank view keeps the fragment valid when nothing can be shown. None of the view
            // fields below are assigned in that case.
            return new View(getActivity());
        }

        View view = inflater.inflate(R.layout.inbox_activity, container, false);

        // Look up the UI elements
        ptrLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        listView = (ListView) view.findViewById(R.id.inboxMessagesListView);
        noItems = (TextView) view.findViewById(R.id.inboxMessagesNoItems);
        fabCompose = (FloatingActionButton) view.findViewById(R.id.fabCompose);

        // Configure pull-to-refresh
        ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads without the modal dialog. The spinner is stopped at the
                // end of GetItemsTask.onPostExecute.
                refreshActiveList(false);
            }
        });
        ptrLayout.setColorSchemeColors(org.getMainColor());

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get the keyed data from the view
                String type = view.getTag(R.id.inboxListItemType).toString();
                String key = view.getTag(R.id.inboxListItemId).toString();

                // Preserve the current list of items
                ArrayList<InboxItem> currentItems = new ArrayList<InboxItem>(adapter.filtered);
                // The detail activity receives only an index, so the list the user currently sees
                // is stored first for it to look up. A separate copy is stored so the index sent
                // below points into the same order.
                getApplicationManager().setInboxItems(new ArrayList<InboxItem>(currentItems));

                // Close the keyboard
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(listView.getWindowToken(), 0);

                // Locate the selected item
                int idx = -1;
                // The ListView position counts the sponsorship header when one was added, so the
                // row is found by the type and key tags set in getView instead. idx is therefore
                // an index into adapter.filtered. Example: with a header, tapping the first
                // message gives position 1 but idx 0.
                for (int i = 0; i < currentItems.size(); i++) {
                    InboxItem msg = currentItems.get(i);
                    if (msg.getType().equals(type) && msg.getKey().equals(key)) {
                        idx = i;
                        break;
                    }
                }

                // If we found the selected item, notify the selection
                if (idx >= 0) {

                    // If we're not in multi-select mode, show the selected item
                    if (actionMode == null) {
                        // Launch the detail activity
                        Intent intent = new Intent(getActivity(), InboxDetailActivity.class);
                        // The mode tells the detail screen which kind of item idx refers to.
                        // isSent is added only while the sent view is active.
                        intent.putExtra("MessageType", currentMode);
                        intent.putExtra("idx", idx);
                        if (showSentItems) {
                            intent.putExtra("isSent", true);
                        }
                        startActivity(intent);
                    }

                    // Otherwise, toggle the checked state
                    else {
                        // In selection mode a tap toggles the row's checkbox, and invalidate
                        // re-runs onPrepareActionMode to rebuild the bulk action menu.
                        adapter.toggleChecked(idx);
                        actionMode.invalidate();
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // If we're not in multi-select mode
                if (actionMode == null) {

                    // If we're not showing sent items and we're showing messages, use this as the opportunity to enable multi-selection mode
                    if (!showSentItems && currentMode.equals("InboxMessage")) {

                        // Check which item was long clicked
                        String type = view.getTag(R.id.inboxListItemType).toString();
                        String key = view.getTag(R.id.inboxListItemId).toString();

                        // Identify the long clicked message
                        int idx = -1;
                        // Uses the same tag lookup as the click handler, giving an index into
                        // adapter.filtered, which is the form the checked set stores.
                        ArrayList<InboxItem> currentItems = new ArrayList<InboxItem>(adapter.filtered);
                        for (int i = 0; i < currentItems.size(); i++) {
                            InboxItem msg = currentItems.get(i);
                            if (msg.getType().equals(type) && msg.getKey().equals(key)) {
                                idx = i;
                                break;
                            }
                        }

                        // Returning false when no row matches lets the long press pass through
                        // without starting the selection mode.
                        if (idx < 0) {
                            return false;
                        } else {
                            // The row is checked before the mode starts. setChecked does not
                            // redraw outside multi-mode, so the redraw that shows this first tick
                            // comes from enterMultiMode in onCreateActionMode.
                            adapter.setChecked(idx, true);
                        }

                        // Launch action mode
                        ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
                        // This call dereferences the actionMode field, which only
                        // ActionModeCallback.onCreateActionMode assigns.
                        actionMode.invalidate();

                        // Consume this event
                        return true;
                    }
                }

                // Do nothing otherwise
                return false;
            }
        });

        // Configure the mode buttons
        messagesButton = (RadioButton) view.findViewById(R.id.inboxButtonMessages);
        messagesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each mode button reloads only when it switches to a different mode, and it shows
                // the loading dialog. Messages and friend requests keep the sent toggle available;
                // the menu is null-checked because a button can be pressed before the options menu
                // exists.
                if (!currentMode.equals("InboxMessage")) {
                    currentMode = "InboxMessage";
                    if (menu != null && menu.findItem(R.id.sent) != null) {
                        menu.findItem(R.id.sent).setEnabled(true).setVisible(true);
                    }
                    getMessages(true, showSentItems);
                }
            }
        });
        friendRequestsButton = (RadioButton) view.findViewById(R.id.inboxButtonFriendRequests);
        friendRequestsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!currentMode.equals("FriendRequest")) {
                    currentMode = "FriendRequest";
                    if (menu != null && menu.findItem(R.id.sent) != null) {
                        menu.findItem(R.id.sent).setEnabled(true).setVisible(true);
                    }
                    getFriendRequests(true, showSentItems);
                }
            }
        });
        communityInvitationsButton = (RadioButton) view.findViewById(R.id.inboxButtonCommunityInvitations);

        communityInvitationsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Invitations have no sent view, so the sent toggle is hidden and
                // getCommunityInvitations takes no sent flag.
                if (!currentMode.equals("CommunityInvitation")) {
                    currentMode = "CommunityInvitation";
                    if (menu != null && menu.findItem(R.id.sent) != null) {
                        menu.findItem(R.id.sent).setEnabled(false).setVisible(false);
                    }
                    getCommunityInvitations(true);
                }
            }
        });

        fabCompose.setColorNormal(org.getHlColor());
        // The pressed colour is a darkened shade of the organization's highlight colour.
        fabCompose.setColorPressed(Tools.getDarkenedColor(org.getHlColor()));
        fabCompose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                startActivity(intent);
            }
        });

        // Configure the sponsored list item
        FrameLayout sponsor = super.configureSponsorship(inflater, org, null);
        // configureSponsorship may return null. In that case the list has no header, and ListView
        // positions equal adapter indexes.
        if (sponsor != null) {
            listView.addHeaderView(sponsor);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume loads with the modal dialog; every later resume refreshes the active
        // list without it.
        if (!initialLoad) {
            refreshActiveList(false);
        } else {
            initialLoad = false;
            refreshActiveList(true);
        }

        // Cancel any pending notifications
        cancelNotification(getContext(), 1);

    }

    @Override
    public void onPause() {
        // Cancelling the outstanding fetch before pausing stops its onPostExecute from touching
        // views that are going away. Mark-as-read, delete and registration tasks are not tracked
        // here and keep running.
        cancelTasks();

        super.onPause();
    }

    @Override
    public void setUpView() {

        // Runs when a fetch completes. Without an organization the view fields were never
        // assigned, and without an activity the fragment is detached, so nothing is rebuilt in
        // either case.
        if (getApplicationManager().getSelectedOrg() == null || getActivity() == null) {
            return;
        }

        // Only the current mode's list is shown; the other kinds stay cached in their own fields.
        items.clear();
        if (currentMode.equals("InboxMessage")) {
            items.addAll(inboxMessages);
        } else if (currentMode.equals("FriendRequest")) {
            items.addAll(friendRequests);
        } else if (currentMode.equals("CommunityInvitation")) {
            items.addAll(communityInvitations);
        }

        // Sorts newest first, because item2 is compared with item1. An item with no sort date is
        // given the current time, and it keeps that time because the value is stored on the item,
        // so it sorts at or near the top. Example: Monday, a missing date and Wednesday become
        // missing, Wednesday, Monday.
        Collections.sort(items, new Comparator<InboxItem>() {
            @Override
            public int compare(InboxItem item1, InboxItem item2) {

                if (item1.getSortDate() == null) {
                    item1.setSortDate(DateTime.now());
                }
                if (item2.getSortDate() == null) {
                    item2.setSortDate(DateTime.now());
                }
                return item2.getSortDate().compareTo(item1.getSortDate());
            }
        });

        if (!items.isEmpty()) {

            // Generate short strings from the body of each entry
            for (InboxItem i : items) {
                if (i instanceof InboxMessage) {
                    InboxMessage tmp = (InboxMessage) i;
                    if (tmp.getSanitizedDescription() == null || tmp.getSanitizedDescription().length() == 0) {
                        // "&amp;" is decoded last so that text such as "&amp;lt;" ends up as the
                        // literal "&lt;" and is not decoded twice into "<". A preview is built
                        // only once per message, when none is stored yet.
                        String body = tmp.getMessage().replace("\n", " ").replace("&nbsp;", " ").replace("&gt;", ">").replace("&lt;", "<")
                                    .replace("&quot;", "\"").replace("&amp;", "&").trim();
                        // Previews are capped after decoding and trimming. Example: a
                        // 350-character body keeps its first 200 characters.
                        if (body.length() > 200) {
                            body = body.substring(0, 200);
                        }
                        tmp.setSanitizedDescription(body);
                    }
                }
            }

            // Stored so the detail screen can index into this order. onItemClick later overwrites
            // it with whatever the filtered view shows.
            getApplicationManager().setInboxItems(items);

            // Update the adapter and update the view
            if (adapter == null) {
                adapter = new InboxAdapter(getActivity(), R.layout.inbox_list_item, items, getApplicationManager().getSelectedOrg());
                listView.setAdapter(adapter);
            } else {
                // filtered receives the list itself, while items, the unfiltered source for
                // searches, receives a clone. A search that was active before this reload is not
                // applied again, so the full list is shown.
                adapter.filtered = items;
                adapter.items = (ArrayList<InboxItem>) items.clone();
                adapter.notifyDataSetChanged();
            }

            // Update the UI
            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        } else {

            // When no items are found, the adapter is not updated. The list is hidden, and a
            // message chosen by both the mode and the sent toggle is shown in its place.
            if (currentMode.equals("InboxMessage")) {
                if (showSentItems) {
                    noItems.setText(R.string.InboxNoItemsSent);
                } else {
                    noItems.setText(R.string.InboxNoItems);
                }
            } else if (currentMode.equals("FriendRequest")) {
                if (showSentItems) {
                    noItems.setText(R.string.InboxNoItemsFriendRequestsSent);
                } else {
                    noItems.setText(R.string.InboxNoItemsFriendRequests);
                }
            } else if (currentMode.equals("CommunityInvitation")) {
                noItems.setText(R.string.InboxNoItemsCommunityInvitations);
            }

            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches to the fetch for currentMode. includeLoader chooses between the modal dialog and
     * a quiet refresh.
     */
    private void refreshActiveList(boolean includeLoader) {

        if (currentMode.equals("InboxMessage")) {
            getMessages(includeLoader, showSentItems);
        } else if (currentMode.equals("FriendRequest")) {
            getFriendRequests(includeLoader, showSentItems);
        } else if (currentMode.equals("CommunityInvitation")) {
            getCommunityInvitations(includeLoader);
        }
    }

    /**
     * Method to initiate a request to the server to retrieve inbox messages
     *
     * @param includeLoader whether to show the loading dialog
     * @param sentItems     whether to retrieve sent items
     */
    private void getMessages(boolean includeLoader, boolean sentItems) {

        // Each fetch needs an attached activity for its context and dialog; without one, nothing
        // is started.
        if (getActivity() == null) {
            return;
        }

        Organization org = getApplicationManager().getSelectedOrg();
        // The task is stored in getItemsTask before it starts so that cancelTasks can reach it.
        // The null first-record and max-record values are passed through to the network call
        // unchanged.
        getItemsTask = new GetItemsTask(getActivity(), "InboxMessage", includeLoader);
        GetItemsTask.Args args = getItemsTask.new Args(org.getTenantCode(), null, null, sentItems);
        getItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Method to initiate a request to the server to retrieve friend requests
     *
     * @param includeLoader whether to show the loading dialog
     * @param sentItems     whether to retrieve sent items
     */
    private void getFriendRequests(boolean includeLoader, boolean sentItems) {

        if (getActivity() == null) {
            return;
        }

        Organization org = getApplicationManager().getSelectedOrg();
        getItemsTask = new GetItemsTask(getActivity(), "FriendRequest", includeLoader);
        GetItemsTask.Args args = getItemsTask.new Args(org.getTenantCode(), null, null, sentItems);
        getItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Method to initiate a request to the server to retrieve community invitations
     *
     * @param includeLoader whether to show the loading dialog
     */
    private void getCommunityInvitations(boolean includeLoader) {

        if (getActivity() == null) {
            return;
        }

        Organization org = getApplicationManager().getSelectedOrg();
        getItemsTask = new GetItemsTask(getActivity(), "CommunityInvitation", includeLoader);
        // No sent flag is given, because GetItemsTask does not read showSent for invitations.
        GetItemsTask.Args args = getItemsTask.new Args(org.getTenantCode(), null, null, null);
        getItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Method to register with the server as a recipient for push notifications
     */
    private void registerDevice() {

        if (getActivity() == null) {
            return;
        }

        // Reports totalUnreadItems together with the tenant code, the self contact key stored in
        // preferences, the branded flag and the Android id. Only the three setters call this, and
        // only when a count has changed.
        RegisterDeviceTask task = new RegisterDeviceTask(getActivity());
        RegisterDeviceTask.Args args = Objects.requireNonNull(task).new Args(getApplicationManager().getSelectedOrg().getTenantCode(),
                PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()),
                totalUnreadItems, getApplicationManager().isBrandedVersion(), getApplicationManager().getAndroidId());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Kept so the mode buttons can show or hide the sent item later.
        this.menu = menu;

        // Create the search menu option
        inflater.inflate(R.menu.inbox, menu);

        // Configure the search view
        try {
            // Retrieve the search menu item
            searchActionView = menu.findItem(R.id.search);

            // Configure the search menu item's action view
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionView);
            // The action view can be null, in which case search is left unconfigured but the
            // expand listener is still attached.
            if (searchView != null) {
                searchView.setQueryHint(getString(R.string.MenuItemSearch));

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        // Perform the search
                        if (adapter != null && adapter.getFilter() != null) {
                            // Submitting filters the adapter and closes the keyboard.
                            // Filter.filter works in the background, and publishResults applies
                            // the result on the UI thread.
                            adapter.getFilter().filter(query);
                            InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);
                        }

                        // All done
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {

                        // Typing alone does not filter. Only clearing the field restores the full
                        // list, so results change on submit. Returning false leaves the
                        // SearchView's default handling in place.
                        if (newText.length() == 0) {
                            if (adapter != null && adapter.getFilter() != null) {
                                adapter.getFilter().filter(newText);
                            }
                        }
                        return false;
                    }
                });
            }

            // Configure the action listener
            MenuItemCompat.setOnActionExpandListener(searchActionView, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Closing the search box resets the filter so every item shows again.
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter("");
                    }
                    return true; // Return true to collapse action view
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true; // Return true to expand action view
                }
            });
        } catch (Exception ex) {
            // A failure here disables only search; the menu has already been inflated. A stack
            // trace is printed only when the exception has no message.
            Log.e(TAG, "Unable to set up search view: " + ex.getMessage());
            if (ex.getMessage() == null) {
                ex.printStackTrace();
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Process the sent/received toggle item
        if (item.getItemId() == R.id.sent) {

            // Switching needs a connection, because the toggle refetches at once with the dialog
            // shown.
            if (getApplicationManager().isOnline()) {

                ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();

                // The flag is toggled first so that the title, the item label and
                // refreshActiveList below all see the new value. The invitations button is hidden
                // in the sent view because invitations have no sent variant.
                showSentItems = !showSentItems;

                if (showSentItems) {
                    ab.setTitle(R.string.InboxSentItemsActivityLabel);
                    item.setTitle(getString(R.string.MenuItemViewReceived));
                    item.setTitleCondensed(getString(R.string.MenuItemViewReceivedCond));
                    Toast.makeText(getActivity(), R.string.InboxToastShowingSent, Toast.LENGTH_SHORT).show();
                    communityInvitationsButton.setVisibility(View.GONE);
                } else {
                    ab.setTitle(R.string.InboxActivityLabel);
                    item.setTitle(getString(R.string.MenuItemViewSent));
                    item.setTitleCondensed(getString(R.string.MenuItemViewSentCond));
                    Toast.makeText(getActivity(), R.string.InboxToastShowingReceived, Toast.LENGTH_SHORT).show();
                    communityInvitationsButton.setVisibility(View.VISIBLE);
                }

                refreshActiveList(true);

            } else {
                Toast.makeText(getActivity(), R.string.ErrorNoConnection, Toast.LENGTH_SHORT).show();
            }

            // Mark the event as handled
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void cancelTasks() {

        // Cancels with interruption and drops the reference, so a second call does nothing.
        if (getItemsTask != null) {
            getItemsTask.cancel(true);
            getItemsTask = null;
        }
    }

    /**
     * Method to process a collection of inbox messages retrieved from the server
     *
     * @param result the inbox messages retrieved from the server
     */
    public void setInboxMessages(ArrayList<InboxMessage> result) {

        // Unread messages are counted only in the received view; loading sent items leaves every
        // counter alone. When the count changes, the total moves by the difference and the device
        // is registered again. Example: a total of 5 with 3 unread messages, followed by a fetch
        // with 1 unread, gives a total of 5 + (1 - 3) = 3 and unreadMessages of 1.
        inboxMessages = result;

        // Use this opportunity to check whether we need to show a badge
        if (!showSentItems) {
            int tmp = 0;
            for (InboxMessage m : result) {
                if (!m.isRead()) {
                    tmp++;
                }
            }
            if (tmp != unreadMessages) {
                totalUnreadItems += (tmp - unreadMessages);
                unreadMessages = tmp;

                // Keeps the total at least as large as this kind's own count.
                if (totalUnreadItems < unreadMessages) {
                    totalUnreadItems = unreadMessages;
                }

                registerDevice();
            }
        }
    }

    /**
     * Method to process a collection of friend requests retrieved from the server
     *
     * @param result the friend requests retrieved from the server
     */
    public void setFriendRequests(ArrayList<FriendRequest> result) {

        friendRequests = result;

        // Use this opportunity to check whether we need to show a badge
        if (!showSentItems) {
            // No read flag is checked here, so every received friend request counts as unread and
            // the count is the list size.
            int tmp = result.size();
            if (tmp != unreadFriendRequests) {
                totalUnreadItems += (tmp - unreadFriendRequests);
                unreadFriendRequests = tmp;

                if (totalUnreadItems < unreadFriendRequests) {
                    totalUnreadItems = unreadFriendRequests;
                }

                registerDevice();
            }
        }
    }

    /**
     * Method to process a collection of community invitations retrieved from the server
     *
     * @param result the community invitations retrieved from the server
     */
    public void setCommunityInvitations(ArrayList<CommunityInvitation> result) {

        communityInvitations = result;

        // Use this opportunity to check whether we need to show a badge
        if (!showSentItems) {
            // Every received invitation counts as unread, so the count is the list size, adjusted
            // against the total the same way as for messages.
            int tmp = result.size();
            if (tmp != unreadCommunityInvitations) {
                totalUnreadItems += (tmp - unreadCommunityInvitations);
                unreadCommunityInvitations = tmp;

                if (totalUnreadItems < unreadCommunityInvitations) {
                    totalUnreadItems = unreadCommunityInvitations;
                }

                registerDevice();
            }
        }
    }

    /**
     * Marks currently selected message(s) as read
     */
    private void markSelectedMessagesAsRead() {

        // Retrieve the number of unread messages
        int numUnread = PreferencesManager.getUnreadMessageCount(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode());

        // Keys are read from the checked set before actionMode.finish, since ending the mode
        // clears that set in onDestroyActionMode. One server request is sent per message without
        // waiting for a reply. The stored unread count drops only for messages the adapter still
        // had as unread, and it never goes below zero.
        for (String key : adapter.keysOfSelectedMessages()) {

            MarkAsReadTask task = new MarkAsReadTask(getActivity());
            MarkAsReadTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), key);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

            // Update the number of unread messages and mark the item as read in the UI
            if (adapter.setMessageRead(key) && numUnread > 0) {
                numUnread--;
            }
        }

        // Reset the title bar
        actionMode.finish();

        // Update the number of unread messages
        PreferencesManager.setUnreadMessageCount(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode(), numUnread);

        // Re-register the device for push notifications
        RegisterDeviceTask task = new RegisterDeviceTask(getActivity());
        // This registration sends numUnread taken from preferences, not totalUnreadItems, and runs
        // after the stored count has been updated.
        RegisterDeviceTask.Args args = Objects.requireNonNull(task).new Args(getApplicationManager().getSelectedOrg().getTenantCode(),
                PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()),
                numUnread, getApplicationManager().isBrandedVersion(), getApplicationManager().getAndroidId());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Deletes currently selected messages
     */
    private void deleteSelectedMessages() {

        // Retrieve the number of unread messages
        int numUnread = PreferencesManager.getUnreadMessageCount(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode());
        // Keys are copied out before the mode ends, and the whole list goes to the server in one
        // delete request.
        ArrayList<String> keys = adapter.keysOfSelectedMessages();

        // Selected unread messages are marked read locally first, so the stored unread count drops
        // before they are deleted.
        for (String key : keys) {

            // Update the number of unread messages and mark the item as read in the UI
            if (adapter.setMessageRead(key) && numUnread > 0) {
                numUnread--;
            }
        }

        // Update the number of unread messages
        PreferencesManager.setUnreadMessageCount(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode(), numUnread);

        // The delete task shows the loading dialog. On success it reloads received messages
        // whatever the sent toggle is.
        DeleteMessageTask dmtask = new DeleteMessageTask(getActivity());
        DeleteMessageTask.Args dmargs = dmtask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), keys);
        dmtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dmargs);

        // Reset the title bar
        actionMode.finish();
    }

    /**
     * An asynchronous task that marks an inbox message as read on the server
     */
    public class MarkAsReadTask extends AsyncTask<MarkAsReadTask.Args, Void, NetworkResponse> {

        /**
         * Parameters travel as one Args object, and doInBackground reads only the first one
         * passed.
         */
        protected class Args {
            public String tenantCode;
            public String messageKey;

            public Args(String tenantCode, String messageKey) {
                this.tenantCode = tenantCode;
                this.messageKey = messageKey;
            }
        }

        private Context context;

        public MarkAsReadTask(Context context) {
            this.context = context;
        }

        protected NetworkResponse doInBackground(Args... args) {

            Args a = args[0];
            // Runs off the UI thread; the response is handled in onPostExecute.
            return NetworkManager.getInstance().markInboxMessageAsRead(context, a.tenantCode, a.messageKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // Results that arrive after the fragment has detached are dropped, since getString and
            // the activity cast need an attached activity.
            if (getActivity() == null) {
                return;
            }

            // If we don't have a success response, log the error
            if (!response.success) {

                // If the error is an invalid credentials message, prompt for login
                if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    // A failure whose message equals the LoginMessageInvalidCredentials string
                    // prompts for login; any other failure is only logged.
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).promptForLogin(getActivity());
                    }
                }

                // Otherwise, log the error
                else {
                    Log.e(TAG, "MarkAsReadTask failed: " + response.message);
                }
            }
        }
    }

    /**
     * An asynchronous task that deletes inbox messages on the server
     */
    public class DeleteMessageTask extends AsyncTask<DeleteMessageTask.Args, Void, NetworkResponse> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is shown under the tag "LoadingDialog", the same tag that this task's
            // onPostExecute and GetItemsTask look up to dismiss it.
            LoadingDialog d = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
            d.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        protected class Args {
            public String tenantCode;
            public ArrayList<String> messageKeys;

            public Args(String tenantCode, ArrayList<String> messageKeys) {
                this.tenantCode = tenantCode;
                this.messageKeys = messageKeys;
            }
        }

        private Context context;

        public DeleteMessageTask(Context context) {
            this.context = context;
        }

        protected NetworkResponse doInBackground(Args... args) {

            Args a = args[0];
            return NetworkManager.getInstance().deleteInboxMessages(context, a.tenantCode, a.messageKeys);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (getActivity() == null) {
                return;
            }

            // Dismiss the loading dialog
            LoadingDialog prev = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            // The dialog is removed only if it is still attached. commitAllowingStateLoss lets the
            // removal go through even after the activity has saved its state.
            if (prev != null && prev.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(prev).commitAllowingStateLoss();
            }

            // If we have a success response, reload the list of messages
            if (response.success) {

                // Reload messages
                getMessages(false, false);
            }

            // Otherwise, handle the error
            else {

                // If the error is an invalid credentials message, prompt for login
                if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).promptForLogin(getActivity());
                    }
                }

                // Otherwise, log the error
                else {
                    Log.e(TAG, "MarkAsReadTask failed: " + response.message);
                }
            }
        }
    }

    /**
     * An asynchronous task that registers the device for push notifications
     */
    public class RegisterDeviceTask extends AsyncTask<RegisterDeviceTask.Args, Void, NetworkResponse> {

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

        private Context context;

        public RegisterDeviceTask(Context context) {
            this.context = context;
        }

        protected NetworkResponse doInBackground(Args... args) {

            Args a = args[0];
            // Sends the unread count along with the registration, so the server receives the
            // figure computed by the caller.
            return NetworkManager.getInstance().registerForNotifications(context, a.tenantCode, a.contactKey, a.unreadMessageCount,
                                                                         a.isBranded, a.androidId);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // The outcome is only logged; nothing in the UI changes.
            if (getActivity() == null) {
                return;
            }

            // Handle the response
            if (response.success) {
                Log.d(TAG, "RegisterDeviceTask succeeded");
            }

            // Log an error if we didn't receive a success response
            else {
                Log.e(TAG, "RegisterDeviceTask failed: " + response.message);
            }
        }
    }

    /**
     * Background task for retrieving inbox messages, friend requests or community invitations from the server
     */
    public class GetItemsTask extends AsyncTask<GetItemsTask.Args, Void, NetworkResponse> {
        private Context context;
        /**
         * When true, onPreExecute shows the loading dialog and onPostExecute removes it.
         */
        private boolean asModal;
        /**
         * Decides both which endpoint doInBackground calls and which setter onPostExecute uses.
         */
        private String itemType;

        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown only for modal loads while an activity is attached.
            if (asModal && getActivity() != null) {
                LoadingDialog d = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                d.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        protected class Args {
            public String tenantCode;
            public Integer firstRecord;
            public Integer maxRecords;
            public Boolean showSent;

            public Args(String tenantCode, Integer firstRecord, Integer maxRecords, Boolean showSent) {
                this.tenantCode = tenantCode;
                this.firstRecord = firstRecord;
                this.maxRecords = maxRecords;
                this.showSent = showSent;
            }
        }

        public GetItemsTask(Context context, String itemType, boolean asModal) {
            this.context = context;
            this.itemType = itemType;
            this.asModal = asModal;
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {

            Args a = args[0];
            // Friend requests take the sent flag but no paging, and invitations take neither. An
            // unknown type gives a failed response without any network call.
            if (itemType.equals("InboxMessage")) {
                return NetworkManager.getInstance().getInboxMessages(context, a.tenantCode, a.firstRecord, a.maxRecords, a.showSent);
            } else if (itemType.equals("FriendRequest")) {
                return NetworkManager.getInstance().getFriendRequests(context, a.tenantCode, a.showSent);
            } else if (itemType.equals("CommunityInvitation")) {
                return NetworkManager.getInstance().getCommunityInvitations(context, a.tenantCode);
            } else {
                return new NetworkResponse(false);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (getActivity() == null) {
                return;
            }

            // Dismiss the loading dialog
            LoadingDialog prev = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            // Removes any loading dialog, including one shown by a different task.
            if (prev != null && prev.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(prev).commitAllowingStateLoss();
            }

            // If we have a success response, reload the list of messages
            if (response.success) {
                // response.data is cast without a check to the list type for itemType. If a setter
                // throws, setUpView still runs with whatever lists it finds.
                try {
                    if (itemType.equals("InboxMessage")) {
                        setInboxMessages((ArrayList<InboxMessage>) response.data);
                    } else if (itemType.equals("FriendRequest")) {
                        setFriendRequests((ArrayList<FriendRequest>) response.data);
                    } else if (itemType.equals("CommunityInvitation")) {
                        setCommunityInvitations((ArrayList<CommunityInvitation>) response.data);
                    }
                    setUpView();
                } catch (Exception ex) {
                    setUpView();
                }
            }

            // Otherwise, handle the error
            else {
                // Apart from the invalid-credentials case, setUpView runs so the empty-list
                // message matches the current mode.
                if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "GetMessagesTask failed: " + response.message);

                    // Update the UI - even though we don't have data, this updates the "No Items" message
                    setUpView();
                }
            }

            // Stops the pull-to-refresh spinner on every completion that gets this far, whether it
            // succeeded or failed.
            ptrLayout.setRefreshing(false);
        }
    }

    /**
     * Binds rows of all three item kinds. Besides ArrayAdapter's own list it keeps two more:
     * items, the unfiltered source that InboxFilter searches, and filtered, the latest filter
     * result that the fragment's click handlers index into.
     */
    private class InboxAdapter extends ArrayAdapter<InboxItem> {


        public ArrayList<InboxItem> filtered;
        public ArrayList<InboxItem> items;

        /**
         * Indexes of checked rows, kept until exitMultiMode or clearCheckedItems empties them.
         */
        private HashSet<Integer> checkedItems;
        private boolean multiMode = false;

        private Filter filter;
        private int resource;
        private Context context;
        private Organization org;

        /**
         * Method to create a new instance
         *
         * @param context  the context for the view
         * @param resource the layout resource to use for each item
         * @param sources  the datasource for the items in the view
         * @param org      the organization associated with the view
         */
        public InboxAdapter(Context context, int resource, ArrayList<InboxItem> sources, Organization org) {

            super(context, resource, sources);

            this.context = context;
            this.resource = resource;
            this.org = org;
            // filtered starts as the caller's list itself and items as a shallow clone. Both hold
            // the same item objects, so a read flag changed through one shows in the other.
            this.filtered = sources;
            this.items = (ArrayList<InboxItem>) sources.clone();

            this.filter = new InboxFilter();

            this.checkedItems = new HashSet<Integer>();
        }

        /**
         * Method to return a new view for an item in the list
         *
         * @param position    the position of the item in the list
         * @param convertView the view to use for the item
         * @param parent      the parent view group for the item
         * @return the view to use for the item
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            InboxMessage msg = null;
            FriendRequest fr = null;
            CommunityInvitation ci = null;

            // Any failure while reading the item yields a blank view instead of a crash. The kind
            // is chosen by instanceof, and an item of any other type leaves all three null, so the
            // row comes back unbound.
            try {

                // Retrieve the item for this list element
                InboxItem inboxItem = getItem(position);

                // Check which kind of item this is
                if (inboxItem instanceof InboxMessage) {
                    msg = (InboxMessage) inboxItem;
                } else if (inboxItem instanceof FriendRequest) {
                    fr = (FriendRequest) inboxItem;
                } else if (inboxItem instanceof CommunityInvitation) {
                    ci = (CommunityInvitation) inboxItem;
                }

            } catch (Exception ex) {
                Log.e(TAG, "Exception caught while attempting to load item: " + ex.getMessage());
                if (ex.getMessage() == null) {
                    ex.printStackTrace();
                }
                return new View(getActivity());
            }

            // Create the view for the item if we weren't provided one
            if (convertView == null) {
                // New rows wrap the inflated layout in a LinearLayout. Recycled rows are reused as
                // they are, so each branch sets every element it may show or hide.
                LinearLayout newView = new LinearLayout(getContext());
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(this.resource, newView, true);
                convertView = newView;
            }

            // Look up the UI elements
            TextView title = (TextView) convertView.findViewById(R.id.inboxMessageItemTitle);
            TextView byline = (TextView) convertView.findViewById(R.id.inboxMessageItemByline);
            TextView body = (TextView) convertView.findViewById(R.id.inboxMessageItemBody);
            TextView timestamp = (TextView) convertView.findViewById(R.id.inboxMessageItemTimestamp);
            RoundedImageView icon = (RoundedImageView) convertView.findViewById(R.id.inboxMessageItemIcon);
            ImageView inviteIcon = (ImageView) convertView.findViewById(R.id.inboxMessageItemInviteIcon);
            ImageView unread = (ImageView) convertView.findViewById(R.id.inboxMessageItemUnread);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

            // If the item is a message, configure it
            if (msg != null) {

                // Update the title
                title.setText(msg.getSubject());
                title.setTextColor(org.getMainColor());

                // Update the byline
                if (showSentItems) {
                    // Sent messages show the recipient; received messages show the sender.
                    byline.setText(msg.getToDisplayName());
                } else {
                    byline.setText(msg.getFromDisplayName());
                }
                byline.setVisibility(View.VISIBLE);

                // Update the body
                if (msg.getSanitizedDescription() != null && msg.getSanitizedDescription().length() > 0) {
                    // The preview stored by setUpView is used first; the full message is converted
                    // only when there is no preview.
                    body.setText(Tools.convertHtml(msg.getSanitizedDescription()));
                } else {
                    body.setText(Tools.convertHtml(msg.getMessage()));
                }

                // The unread dot, in the highlight colour, appears only for unread received
                // messages. INVISIBLE keeps its space so rows stay aligned.
                if (!showSentItems && !msg.isRead()) {
                    unread.setColorFilter(org.getHlColor());
                    unread.setVisibility(View.VISIBLE);
                } else {
                    unread.setVisibility(View.INVISIBLE);
                }
                inviteIcon.setVisibility(View.INVISIBLE);

                // Update the image and its visibility
                String url = null;
                // The large image is tried first, then the small one. A URL that is null, empty or
                // the literal text "null" counts as missing.
                if (showSentItems) {
                    if (msg.getLinkToRecipientLargeImage() != null
                        && msg.getLinkToRecipientLargeImage().length() > 0
                        && !msg.getLinkToRecipientLargeImage().equals("null")) {
                        url = msg.getLinkToRecipientLargeImage();
                    } else {
                        url = msg.getLinkToRecipientSmallImage();
                    }
                } else {
                    if (msg.getLinkToSenderLargeImage() != null
                        && msg.getLinkToSenderLargeImage().length() > 0
                        && !msg.getLinkToSenderLargeImage().equals("null")) {
                        url = msg.getLinkToSenderLargeImage();
                    } else {
                        url = msg.getLinkToSenderSmallImage();
                    }
                }
                if (url != null && url.length() > 0 && !url.equals("null")) {
                    // Company authors get an uncropped square image; other authors get a cropped
                    // circle.
                    if (msg.isAuthorCompany()) {
                        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        icon.setOval(false);
                    } else {
                        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        icon.setOval(true);
                    }
                    Picasso.with(getActivity()).load(url).placeholder(R.drawable.nophoto).into(icon);
                } else {
                    // With no URL, any pending Picasso load for this recycled view is cancelled so
                    // a late result cannot replace the placeholder.
                    Picasso.with(getActivity()).cancelRequest(icon);
                    icon.setImageResource(R.drawable.nophoto);
                }

                // Update the timestamp
                DateTimeUtils dtUtils = DateTimeUtils.getInstance(context);
                String timeDiff = "";
                try {
                    // The sent time is moved to the device's default zone before
                    // getTimeDiffString. Any exception, such as one from a missing date, leaves
                    // the timestamp blank.
                    timeDiff = dtUtils.getTimeDiffString(msg.getSentOn().withZone(DateTimeZone.getDefault()).getMillis(), false);
                } catch (Exception ex) {
                    // Set it to empty
                }
                if (timeDiff.length() > 0) {
                    timestamp.setText(timeDiff);
                } else {
                    timestamp.setText("");
                }

                // Tag the item
                convertView.setTag(R.id.inboxListItemType, "InboxMessage");
                // The fragment's click handlers read these tags to find the item again in the
                // filtered list.
                convertView.setTag(R.id.inboxListItemId, msg.getMessageKey());

                // Configure checkbox
                if (multiMode) {
                    // Checkboxes show only in multi-mode. Outside it they are hidden and
                    // unchecked, so a recycled row does not carry an old tick into the next bind.
                    if (isChecked(position)) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                    checkBox.setVisibility(View.VISIBLE);
                } else {
                    checkBox.setVisibility(View.GONE);
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                    }
                }
            }

            // Otherwise, the item must be a friend request
            else if (fr != null) {

                // Update the title
                if (showSentItems) {
                    // Sent and received requests use different string templates. [Name] is
                    // replaced by the display name in the title and by the first name in the body.
                    title.setText(getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]", fr.getDisplayName()));
                    body.setText(getString(R.string.FriendRequestOutgoingBodyText).replace("[Name]", fr.getFirstName()));
                } else {
                    title.setText(getString(R.string.FriendRequestSubjectLabel).replace("[Name]", fr.getDisplayName()));
                    body.setText(getString(R.string.FriendRequestBodyText).replace("[Name]", fr.getFirstName()));
                }

                byline.setText(fr.getDisplayName());
                byline.setVisibility(View.VISIBLE);

                // Update the unread indicator
                if (showSentItems) {
                    unread.setVisibility(View.INVISIBLE);
                } else {
                    // Every received friend request shows the unread dot, which matches
                    // setFriendRequests counting all received requests as unread.
                    unread.setColorFilter(org.getHlColor());
                    unread.setVisibility(View.VISIBLE);
                }
                inviteIcon.setVisibility(View.VISIBLE);

                // Update the image and its visibility
                String url = null;
                if (fr.getLinkToLargeImage() != null && fr.getLinkToLargeImage().length() > 0 && !fr.getLinkToLargeImage().equals("null")) {
                    url = fr.getLinkToLargeImage();
                } else {
                    url = fr.getLinkToSmallImage();
                }
                if (url != null && url.length() > 0 && !url.equals("null")) {
                    if (fr.isSenderCompany()) {
                        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        icon.setOval(false);
                    } else {
                        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        icon.setOval(true);
                    }
                    Picasso.with(getActivity()).load(url).placeholder(R.drawable.nophoto).into(icon);
                } else {
                    Picasso.with(getActivity()).cancelRequest(icon);
                    icon.setImageResource(R.drawable.nophoto);
                }

                // Update the timestamp
                DateTimeUtils dtUtils = DateTimeUtils.getInstance(context);
                String timeDiff = "";
                try {
                    timeDiff = dtUtils.getTimeDiffString(fr.getInvitedOn().withZone(DateTimeZone.getDefault()).getMillis(), false);
                } catch (Exception ex) {
                    // Set it to empty
                }
                if (timeDiff.length() > 0) {
                    timestamp.setText(timeDiff);
                } else {
                    timestamp.setText("");
                }

                // Tag the item
                convertView.setTag(R.id.inboxListItemType, "FriendRequest");
                convertView.setTag(R.id.inboxListItemId, fr.getFriendRequestRecordKey());
            }

            // Otherwise, the item must be a community invitation
            else if (ci != null) {

                // Update the title
                title.setText(getString(R.string.CommunityInvitationSubjectLabel));

                // Invitations have no byline, so it is hidden; this also hides it on a recycled
                // row that showed one before.
                byline.setVisibility(View.GONE);

                // Update the body
                body.setText(Tools.convertHtml(ci.getInvitationText()));

                // Update the unread indicator
                if (showSentItems) {
                    unread.setVisibility(View.INVISIBLE);
                } else {
                    unread.setColorFilter(org.getHlColor());
                    unread.setVisibility(View.VISIBLE);
                }
                inviteIcon.setVisibility(View.VISIBLE);

                // Update the image and its visibility
                String url = null;
                if (ci.getLinkToInvitedByLargeImage() != null
                    && ci.getLinkToInvitedByLargeImage().length() > 0
                    && !ci.getLinkToInvitedByLargeImage().equals("null")) {
                    // Uses the same large-then-small fallback and "null" text check as the other
                    // kinds, here on the inviter's images.
                    url = ci.getLinkToInvitedByLargeImage();
                } else {
                    url = ci.getLinkToInvitedBySmallImage();
                }
                if (url != null && url.length() > 0 && !url.equals("null")) {
                    if (ci.isSenderCompany()) {
                        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        icon.setOval(false);
                    } else {
                        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        icon.setOval(true);
                    }
                    Picasso.with(getActivity()).load(url).placeholder(R.drawable.nophoto).into(icon);
                } else {
                    Picasso.with(getActivity()).cancelRequest(icon);
                    icon.setImageResource(R.drawable.nophoto);
                }

                // Update the timestamp
                DateTimeUtils dtUtils = DateTimeUtils.getInstance(context);
                String timeDiff = "";
                try {
                    timeDiff = dtUtils.getTimeDiffString(ci.getInvitedOn().withZone(DateTimeZone.getDefault()).getMillis(), false);
                } catch (Exception ex) {
                    // Set it to empty
                }
                if (timeDiff.length() > 0) {
                    timestamp.setText(timeDiff);
                } else {
                    timestamp.setText("");
                }

                // Tag the item
                convertView.setTag(R.id.inboxListItemType, "CommunityInvitation");
                // The invitation key becomes the id tag read back by the click handlers.
                convertView.setTag(R.id.inboxListItemId, ci.getCommunityInvitationKey());
            }

            return convertView;
        }

        /**
         * Method to retrieve the Filter object for this adapter
         *
         * @return the Filter object for this adapter
         */
        @Override
        public Filter getFilter() {
            // Created lazily if it is missing, although the constructor already sets it.
            if (filter == null) {
                filter = new InboxFilter();
            }
            return filter;
        }

        /**
         * Private class to handle filtering for this adapter
         */
        private class InboxFilter extends Filter {

            /**
             * Method to perform filtering based on the text in the constraint parameter
             *
             * @param constraint the search phrase to filter against
             * @return filter results containing only those items that match the criteria
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // The query is lower-cased and matched as a substring of each item's toString; the
                // item's text itself is not lower-cased here. The search reads a copy of items
                // taken under a lock.
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();

                if (constraint != null && constraint.toString().length() > 0) {
                    ArrayList<InboxItem> filt = new ArrayList<InboxItem>();
                    ArrayList<InboxItem> lItems = new ArrayList<InboxItem>();
                    synchronized (this) {
                        lItems.addAll(items);
                    }
                    for (int i = 0, l = lItems.size(); i < l; i++) {
                        InboxItem i_ = lItems.get(i);
                        if (i_.toString().contains(constraint)) {
                            filt.add(i_);
                        }
                    }
                    result.count = filt.size();
                    result.values = filt;
                } else {
                    synchronized (this) {
                        // An empty query returns the unfiltered items list itself, not a copy.
                        result.values = items;
                        result.count = items.size();
                    }
                }

                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // filtered becomes the result, then ArrayAdapter's own list, which getItem and
                // getCount read, is cleared and refilled from it. results.values is either a new
                // list or the items clone, so clear() does not empty filtered before it is copied
                // back.
                filtered = (ArrayList<InboxItem>) results.values;
                notifyDataSetChanged();
                clear();

                for (int i = 0, l = filtered.size(); i < l; i++) {
                    add(filtered.get(i));
                }
                notifyDataSetInvalidated();
            }
        }

        /**
         * Enables showing checkboxes in the list items
         */
        public void enterMultiMode() {
            // Only redraws; the checked set is left as it was, so a row checked before entry shows
            // ticked.
            multiMode = true;
            notifyDataSetChanged();
        }

        /**
         * Hides checkboxes in the list items
         */
        public void exitMultiMode() {
            // Leaving multi-mode also forgets every checked row.
            checkedItems.clear();
            multiMode = false;
            notifyDataSetChanged();
        }

        /**
         * Sets the checked state for the selected item
         *
         * @param position the position of the item to check
         * @param checked  whether to check or uncheck the item
         */
        public void setChecked(int position, boolean checked) {
            // Redraws only in multi-mode, which lets a row be checked before the mode starts
            // without a visible flicker.
            if (checked) {
                checkedItems.add(position);
            } else {
                checkedItems.remove(position);
            }
            if (multiMode) {
                notifyDataSetChanged();
            }
        }

        /**
         * Returns whether the specified item is checked
         *
         * @param position the position of the item to query
         * @return whether the item is checked
         */
        public boolean isChecked(int position) {
            return checkedItems.contains(position);
        }

        /**
         * Toggles the checked state of a list item
         *
         * @param position the position of the item to toggle
         */
        public void toggleChecked(int position) {
            // Unlike setChecked, this always redraws.
            if (checkedItems.contains(position)) {
                checkedItems.remove(position);
            } else {
                checkedItems.add(position);
            }
            notifyDataSetChanged();
        }

        /**
         * Clears all the checked items
         */
        public void clearCheckedItems() {
            checkedItems.clear();
        }

        /**
         * Returns the keys of all selected messages
         *
         * @return the keys of all selected messages
         */
        public ArrayList<String> keysOfSelectedMessages() {

            ArrayList<String> ret = new ArrayList<String>();
            // Each checked index is looked up with getItem, which reads ArrayAdapter's list, and
            // only message keys are kept. A HashSet gives the keys in no particular order.
            for (Integer i : checkedItems) {
                InboxMessage msg = null;
                InboxItem item = getItem(i);
                if (item instanceof InboxMessage) {
                    msg = (InboxMessage) item;
                }
                if (msg != null) {
                    ret.add(msg.getKey());
                }
            }

            return ret;
        }

        /**
         * Marks the specified message as read
         *
         * @param messageKey the key of the message to mark as read
         * @return whether the message was previously unread
         */
        public boolean setMessageRead(String messageKey) {
            // Searches the unfiltered items, so a message hidden by a search is still found.
            // Returns true only when it changes a message from unread to read, and callers use
            // that to lower the unread count. A second call for the same key returns false.
            for (InboxItem item : items) {
                if (item instanceof InboxMessage && item.getKey().equals(messageKey)) {
                    InboxMessage msg = (InboxMessage) item;
                    if (!msg.isRead()) {
                        msg.setRead(true);
                        notifyDataSetChanged();
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private final class ActionModeCallback implements ActionMode.Callback {
        /**
         * Opening the mode shows the checkboxes and publishes the mode to the fragment, where a
         * non-null actionMode sends row taps to toggleChecked.
         */
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            adapter.enterMultiMode();
            actionMode = mode;
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Rebuilt from the bulk actions menu every time the mode is invalidated.
            menu.clear();
            getActivity().getMenuInflater().inflate(R.menu.inbox_bulk_actions, menu);
            return true;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                // Both actions finish the mode inside their helper. Clearing and exiting again
                // here leaves the adapter out of multi-mode either way.
                case R.id.markAsRead:
                    markSelectedMessagesAsRead();
                    adapter.clearCheckedItems();
                    adapter.exitMultiMode();
                    return true;
                case R.id.delete:
                    deleteSelectedMessages();
                    adapter.clearCheckedItems();
                    adapter.exitMultiMode();
                    return true;
                default:
                    return false;
            }
        }

        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends. Clearing actionMode makes row taps open the detail
            // screen again.
            adapter.clearCheckedItems();
            adapter.exitMultiMode();
            actionMode = null;
        }
    }
}
