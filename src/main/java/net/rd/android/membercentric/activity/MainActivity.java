/*
 * Drives the app's main screen: a navigation drawer whose entries are built from the selected
 * organization's settings, and a content frame that is swapped for a fragment when an entry is
 * picked, or handed off to another app, the browser or another activity. onCreate checks the org,
 * wires the toolbar and drawer, starts a contacts fetch, builds the menu and selects a first
 * entry; onResume refreshes the action bar, the unread count and the community entries. Background
 * tasks fetch communities, contacts and the user profile, write results into the application
 * manager's caches, and splice community rows into the shared mainMenu list that backs
 * MenuAdapter. The filter dialog and a tenant-update broadcast both re-render parts of that same
 * list.
 */
package net.rd.android.membercentric.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.CommunityFilterDialog;
import net.rd.android.membercentric.dialog.CommunityFilterDialogListener;
import net.rd.android.membercentric.fragment.AboutFragment;
import net.rd.android.membercentric.fragment.AnnouncementsFragment;
import net.rd.android.membercentric.fragment.BlogsFragment;
import net.rd.android.membercentric.fragment.CommunityFragment;
import net.rd.android.membercentric.fragment.DashboardWidgetInfoFragment;
import net.rd.android.membercentric.fragment.DiscussionsFragment;
import net.rd.android.membercentric.fragment.EventsFragment;
import net.rd.android.membercentric.fragment.EventsentialFragment;
import net.rd.android.membercentric.fragment.InboxFragment;
import net.rd.android.membercentric.fragment.LibrariesFragment;
import net.rd.android.membercentric.fragment.OrgShortcutInfoFragment;
import net.rd.android.membercentric.fragment.PeopleFragment;
import net.rd.android.membercentric.fragment.RSSFeedFragment;
import net.rd.android.membercentric.fragment.TwitterFeedFragment;
import net.rd.android.membercentric.fragment.UserProfileFragment;
import net.rd.android.membercentric.fragment.VolunteerFragment;
import net.rd.android.membercentric.fragment.WebviewFragment;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.CustomNavigationItem;
import net.rd.android.membercentric.model.Feed;
import net.rd.android.membercentric.model.MainMenuItem;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.room.MyOrg;
import net.rd.android.membercentric.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own filter-dialog listener: the dialog shown by displayCommunityFilterDialog reports
 * the chosen set back through onCommunityFilterSelected.
 */
public class MainActivity extends BaseActivity implements CommunityFilterDialogListener {
    /**
     * Selects which community set is fetched and shown in the drawer; each value maps to one
     * NetworkManager call in GetCommunitiesTask and to one cache on the application manager (my,
     * joinable, all).
     */
    public static enum CommunityFilter {
        mine, all, canJoin
    }

    private static final String TAG = "MainActivity";
    /**
     * Serves as both the SharedPreferences file name and the boolean key inside that file, in
     * checkPlayServices.
     */
    private static final String hasSeenPlayServicesDialogKey = "HASSEENPLAYSERVICESDIALOG";
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private static final String TAG_COMMUNITY_FILTER_DIALOG = "CommunityFilterDialog";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Backing list of MenuAdapter. ArrayAdapter keeps the list it was built with, so setUpMenu
     * clearing and refilling this list and adapter.insert in addCommunitiesToMenu all change the
     * same rows; the positions passed to selectItem index into this list.
     */
    private ArrayList<MainMenuItem> mainMenu = new ArrayList<>();
    private MenuAdapter adapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private String orgName;
    /**
     * Id of the entry whose content was last loaded; getView tints that row's icon and label with
     * the org highlight color. Stays null until the first selection, and entries that do not load
     * content never set it.
     */
    private String highlightedMenuItemId = null;
    /**
     * Set from the profile's IsCompany flag; getView then shows the hero photo square and
     * uncropped instead of as a cropped oval.
     */
    private boolean isCompany = false;
    /**
     * onCreate already builds the menu, so the first onResume skips the rebuild and only clears
     * this flag; every later resume rebuilds.
     */
    private boolean isFirstLoad = true;
    /**
     * Starts on the user's own communities and is changed only through onCommunityFilterSelected.
     */
    private CommunityFilter communityFilter = CommunityFilter.mine;

    /**
     * Registered in onResume and unregistered in onPause, so tenant-update broadcasts are handled
     * only while the activity is in the foreground.
     */
    private TenantCatalogUpdateReceiver receiver;

    /**
     * Title and subtitle last set through setTitle; the drawer toggle puts mTitle back on the
     * action bar when the drawer closes.
     */
    private CharSequence mTitle;
    private CharSequence mSubtitle;
    private CharSequence mDrawerTitle;
    private CharSequence mDrawerSubtitle;

    /**
     * getCommunitiesTask is the fetch started by setUpMenu for the current filter; the other three
     * are started by updateCommunities, one per set. Each field holds only the most recently
     * started task of its kind, and that is the one cancelTasks cancels.
     */
    private GetCommunitiesTask getCommunitiesTask, updateMine, updateAll, updateJoinable;
    private GetContactsTask getContactsTask;
    private GetUserProfileTask getUnreadItemsTask;
    private Long lastUpdatedProfile = Long.valueOf(0L);

    /**
     * The org check must come first because every later step reads the selected org. The order
     * after it matters too: setUpMenu fills mainMenu and creates the adapter before any entry is
     * selected, since selectItem indexes into that list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        this.receiver = new TenantCatalogUpdateReceiver();

        // Register this installation for push notifications
        getApplicationManager().registerForPush();

        // Get the selected organization; it may be necessary to return to the loader
        // switch the active org, though this should only occur during development or
        // VERY unusual error conditions
        Organization org = getApplicationManager().getSelectedOrg();
        // Without a selected org nothing can be built, so the loader is started without history
        // and this activity finishes; the early return skips all view setup.
        if (org == null) {
            Log.w(TAG, "Org data cannot be found; returning to base state");
            Intent intent = new Intent(this, LoaderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set up the action bar title and subtitle
        orgName = org.getLongName();
        // Display name rule: a branded build always shows the app name; otherwise the org's
        // branded name wins unless it is blank after trimming or the literal text "null", in which
        // case the long name set above stays. For example, a branded name of "  " leaves the long
        // name in place.
        if (getApplicationManager().isBrandedVersion()) {
            orgName = getString(R.string.app_name);
        } else {
            if (org.getBrandedName().trim().length() > 0 && !org.getBrandedName().equals("null")) {
                orgName = org.getBrandedName();
            }
        }

        mTitle = orgName;

        // Get references to the major UI widgets
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.nav_menu);

        // Allow a single checked item in the drawer and set the drawer shadow
        mDrawerList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                // Set the action bar's title appropriately
                getSupportActionBar().setTitle(mTitle);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                // If necessary, check and update unread items count
                updateUnreadItemsCount();
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // Registering the toggle as drawer listener routes open and close events to the overrides
        // above, so every opening of the drawer shows the stored unread count and starts a new
        // fetch of it.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Contacts are fetched in the background; only a failed result is acted on, by prompting
        // for login or logging.
        updateContacts();

        // Ensure that dashboard widget items are active if not set
        getApplicationManager().ensureDefaultDashboardItems(org.getTenantCode());
        // Refreshes the dashboard widget once its default items are ensured for this tenant.
        getApplicationManager().updateDashboardWidget();

        // Set up the list of menu items displayed in the drawer
        setUpMenu();

        // If an explicit menu item was specified, switch to that item
        String selectedItem = getIntent().getStringExtra("SelectedItem");
        // An id passed in the SelectedItem extra picks the first menu entry with that id; if no
        // entry has it (for example, because the org disables it), nothing is selected. The extra
        // is then removed so later reads of this intent do not select it again.
        if (selectedItem != null) {
            for (int i = 0; i < mainMenu.size(); i++) {
                if (mainMenu.get(i).getId().equals(selectedItem)) {
                    selectItem(i);
                    break;
                }
            }

            getIntent().removeExtra("SelectedItem");
        } else {
            // Automatically select the first (non-header) item in the menu
            int i = 0;
            // The default skips headers and the profile hero row, so with the usual menu order it
            // lands on index 1, the discussions entry; if that id is disabled, the next feature
            // entry such as people takes index 1 instead. Community rows are not in the list yet,
            // since they arrive asynchronously.
            for (MainMenuItem item : mainMenu) {
                if (item != null && item.getId() != null && !item.getId().equals("_HEADER") && !item.getId().equals("user-profile")) {
                    selectItem(i);
                    break;
                }

                i++;
            }
        }
    }

    /**
     * Re-reads the selected org on each resume and falls back to the loader exactly as onCreate
     * does.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Listens for the tenant-catalog update action; paired with unregisterReceiver in onPause.
        registerReceiver(receiver, new IntentFilter("RD_MemberCentric_TenantsUpdated"));

        // Get the selected organization; it may be necessary to return to the loader
        // switch the active org, though this should only occur during development or
        // VERY unusual error conditions
        Organization org = getApplicationManager().getSelectedOrg();
        if (org == null) {
            Log.w(TAG, "Org data cannot be found; returning to base state");
            Intent intent = new Intent(this, LoaderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
            return;
        }

        // Tags crash reports with the tenant and remembers it as the last viewed org.
        Crashlytics.setString("TenantCode", org.getTenantCode());
        PreferencesManager.setLastViewedOrg(this, org.getTenantCode());

        // Set up the action bar based on the selected org
        setUpActionBar(getSupportActionBar(), null, org.getMainColor());

        // Later resumes rebuild the whole menu, picking up changes made meanwhile such as orgs
        // added through OrgAddActivity or a new display name; the rebuild drops community rows
        // until they are inserted again.
        if (!isFirstLoad) {
            setUpMenu();
        } else {
            isFirstLoad = false;
        }
        // Shows the stored unread count and refetches it, then fills the community section from
        // cache or starts fetches for the sets whose caches are empty.
        if (adapter != null) {
            updateUnreadItemsCount();
            updateCommunities(false);
        }
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred
        mDrawerToggle.syncState();
    }

    /**
     * Rebuilds mainMenu in place in a fixed order: profile hero, feature entries, custom links,
     * News header with feeds, Tools header, My Orgs header with stored orgs, and info entries;
     * then it removes ids the org disables. Community rows are not added here; the task started
     * midway inserts them later through addCommunitiesToMenu, placed relative to the News or Tools
     * header. Requires a selected org.
     */
    private void setUpMenu() {
        mainMenu.clear();
        Organization org = getApplicationManager().getSelectedOrg();

        // Set up the main menu items, including when necessary their icons and data
        String loggedInAsDisplayName = PreferencesManager.getLoggedInAsDisplayName(this, org.getTenantCode());
        // The hero row's label falls back to a generic profile label when no display name is
        // stored for this tenant.
        if (TextUtils.isEmpty(loggedInAsDisplayName)) {
            loggedInAsDisplayName = getString(R.string.MainMenuProfileLabel);
        }
        // Icon 0 because getView renders this row as the hero block, which never reads the icon.
        mainMenu.add(new MainMenuItem("user-profile", loggedInAsDisplayName, 0));

        mainMenu.add(new MainMenuItem("all-discussions", getString(R.string.MainMenuDiscussionsLabel), R.drawable.nav_chat));
        mainMenu.add(new MainMenuItem("people", getString(R.string.MainMenuPeopleLabel), R.drawable.nav_users2));
        mainMenu.add(new MainMenuItem("inbox", getString(R.string.MainMenuInboxLabel), R.drawable.nav_inbox));

        // The Eventsential entry appears only when the org names a package id; selectItem later
        // searches the installed apps for that id.
        if (org.getEsPackageId() != null && org.getEsPackageId().length() > 0) {
            mainMenu.add(new MainMenuItem("eventsential", getString(R.string.MainMenuEventsentialLabel), R.drawable.nav_bank));
        }

        mainMenu.add(new MainMenuItem("events", getString(R.string.MainMenuEventsLabel), R.drawable.nav_calendar));
        // The announcement types travel as item data; selectItem casts them to String and passes
        // them on as typeKeys.
        mainMenu.add(new MainMenuItem("announcements", getString(R.string.MainMenuAnnouncementsLabel), org.getAnnouncementTypes(), R.drawable.nav_megaphone));
        mainMenu.add(new MainMenuItem("library", getString(R.string.MainMenuLibrariesLabel), R.drawable.nav_book));
        mainMenu.add(new MainMenuItem("blog", getString(R.string.MainMenuBlogsLabel), R.drawable.nav_browser));

        // An org-provided label replaces the default one when present.
        String volunteerLabel = org.alternateLabelForItem("volunteer");
        if (volunteerLabel == null) {
            volunteerLabel = getString(R.string.MainMenuVolunteerLabel);
        }
        mainMenu.add(new MainMenuItem("volunteer", volunteerLabel, R.drawable.nav_hand));

        // Add any custom menu items
        ArrayList<CustomNavigationItem> customNavigationItemList = org.getCustomNavigationItems();
        // Custom ids use the index in the org's list, so a null item leaves a gap (custom_0,
        // custom_2). Icons are looked up by drawable name, and getIdentifier yields 0 for an
        // unknown name. selectItem finds the URL by the entry's label, not by this index.
        for (int i = 0; customNavigationItemList != null && i < customNavigationItemList.size(); i++) {
            CustomNavigationItem item = customNavigationItemList.get(i);
            if (item != null) {
                mainMenu.add(new MainMenuItem("custom_" + i, item.getLabel(), getResources().getIdentifier(item.getIcon(), "drawable", getPackageName())));
            }
        }

        // Get the communities
        getCommunitiesTask = new GetCommunitiesTask(this);
        GetCommunitiesTask.Args args = getCommunitiesTask.new Args(org.getTenantCode(), communityFilter);
        getCommunitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

        // Add news feeds
        if (org.getFeeds() != null && !org.getFeeds().isEmpty()) {
            mainMenu.add(new MainMenuItem("_HEADER", getString(R.string.MainMenuNewsLabel), null, 0));
            int i = 0;
            for (Feed feed : org.getFeeds()) {
                if (feed.getType().equals("twitter")) {
                    mainMenu.add(new MainMenuItem("twitter" + i++, feed.getName(), feed, R.drawable.nav_soc_twitter));
                } else if (feed.getType().equals("rss")) {
                    mainMenu.add(new MainMenuItem("rss" + i++, feed.getName(), feed, R.drawable.nav_newspaper));
                }
            }
        }

        // Mandatory tools
        mainMenu.add(new MainMenuItem("_HEADER", getString(R.string.MainMenuToolsLabel), null, 0));

        // The Tools header added above is the fallback anchor for community rows when there is no
        // News header. The site entry needs a non-empty community URL.
        if (org.getCommunityUrl() != null && org.getCommunityUrl().length() > 0) {
            mainMenu.add(new MainMenuItem("view-site", getString(R.string.MainMenuViewSiteLabel), R.drawable.nav_globe));
        }
        mainMenu.add(new MainMenuItem("about", getString(R.string.MainMenuHelpLabel), R.drawable.nav_question));

        // Allow switching to another MemberCentric org (if unbranded)
        mainMenu.add(new MainMenuItem("_HEADER", getString(R.string.MainMenuMyOrgsLabel), null, 0));

        // The My Orgs header above is added in every build, but only unbranded builds list stored
        // orgs under it. The current tenant's row is marked selected, and each MyOrg is kept as
        // data for switching and for the logo in getView.
        if (!getApplicationManager().isBrandedVersion()) {
            List<MyOrg> myOrgs = getApplicationManager().getUserDataDb().myOrgDao().getAll();
            for (MyOrg o : myOrgs) {
                if (org.getTenantCode().equals(o.getTenantCode())) {
                    mainMenu.add(new MainMenuItem("my-org-selected", o.getLongName(), o, R.drawable.nav_selected));
                } else {
                    mainMenu.add(new MainMenuItem("my-org-unselected", o.getLongName(), o, R.drawable.nav_empty));
                }
            }

            mainMenu.add(new MainMenuItem("my-org-add", getString(R.string.MainMenuMyOrgsAddLabel), 0, R.drawable.nav_add));
        }

        // Info entries carry no data and icon id 0.
        mainMenu.add(new MainMenuItem("dashboard-widget", getString(R.string.MainMenuDashboardWidgetLabel), null, 0));

        // The shortcut entry needs API level 25 (N_MR1) or newer and a purchase level of exactly
        // 4000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && org.getPurchaseLevel() == 4000) {
            mainMenu.add(new MainMenuItem("org-shortcut", getString(R.string.MainMenuOrgShorcutLabel), null, 0));
        }

        // Remove any items that should not be displayed based on the response from API
        ArrayList<String> disabledMenuItems = org.getDisabledMenuItems();
        ArrayList<MainMenuItem> itemsToRemove = new ArrayList<>();
        for (MainMenuItem item : mainMenu) {
            if (disabledMenuItems.contains(item.getId().toLowerCase(Locale.US))) {
                itemsToRemove.add(item);
            }
        }
        mainMenu.removeAll(itemsToRemove);

        // The adapter is created once; on later rebuilds it already wraps mainMenu, so a notify is
        // enough to redraw.
        if (adapter == null) {
            adapter = new MenuAdapter(this, mainMenu);
            mDrawerList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // The listener is reattached on each rebuild and maps the clicked position straight to
        // selectItem. Header rows never reach it because MenuAdapter reports them disabled; the
        // hero row is enabled and opens the profile.
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
    }

    /**
     * Loads the content for the navigation menu item that was chosen
     *
     * @param position
     *            the position of the item that was chosen, based on its location in the list
     */
    private void selectItem(int position) {
        // Dispatch is by id. Most branches set the action bar title and replace content_frame with
        // a new fragment; an installed Eventsential app, view-site and my-org-add start another
        // activity instead, and my-org-unselected restarts this screen for another org. Any
        // exception, including a position outside the list, is caught and logged.
        try {
            MainMenuItem m = mainMenu.get(position);

            if (m != null) {
                boolean loadedItem = true;
                String id = m.getId();

                // The profile title is the entry label, the stored display name, unless the app
                // runs on fake data.
                if (id.equals("user-profile")) {
                    if (!getApplicationManager().getUseFakeData()) {

                        setTitle(m.getLabel(), orgName);
                    } else {
                        setTitle(Tools.getFakeUserName(), orgName);
                    }
                    UserProfileFragment fragment = new UserProfileFragment();
                    Bundle args = new Bundle();
                    args.putString("ContactKey", "");
                    fragment.setArguments(args);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "UserProfileFragment")
                            .commit();
                } else if (id.equals("inbox")) {
                    setTitle(m.getLabel(), orgName);
                    InboxFragment fragment = new InboxFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "UserProfileFragment")
                            .commit();
                } else if (id.equals("all-discussions")) {
                    // Discussions ignore the entry label: the title is the discussions label and
                    // the subtitle the all-communities text, which is also passed as the
                    // discussion name along with the key "all".
                    setTitle(getString(R.string.DiscussionsActivityLabel), getString(R.string.DiscussionsHeaderAllCommunities));

                    DiscussionsFragment fragment = new DiscussionsFragment();
                    Bundle args = new Bundle();
                    args.putString("DiscussionKey", "all");
                    args.putString("DiscussionName", getString(R.string.DiscussionsHeaderAllCommunities));
                    fragment.setArguments(args);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "DiscussionsFragment")
                            .commit();
                } else if (id.equals("people")) {
                    setTitle(m.getLabel(), orgName);
                    PeopleFragment fragment = new PeopleFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "PeopleFragment")
                            .commit();
                } else if (id.equals("events")) {
                    setTitle(m.getLabel(), orgName);
                    EventsFragment fragment = new EventsFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "EventsFragment")
                            .commit();
                } else if (id.equals("announcements")) {
                    setTitle(m.getLabel(), orgName);
                    AnnouncementsFragment fragment = new AnnouncementsFragment();
                    Bundle args = new Bundle();
                    args.putString("typeKeys", (String) m.getData());
                    fragment.setArguments(args);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "AnnouncementsFragment")
                            .commit();
                } else if (id.contains("twitter")) {
                    try {
                        setTitle(m.getLabel(), orgName);

                        Feed feed = (Feed) m.getData();
                        TwitterFeedFragment fragment = new TwitterFeedFragment();
                        Bundle args = new Bundle();
                        args.putString("URL", feed.getUrl());
                        args.putString("Name", feed.getName());
                        fragment.setArguments(args);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, fragment, "TwitterFeedFragment")
                                .commit();
                    } catch (Exception exc) {
                        Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT).show();
                    }
                } else if (id.contains("rss")) {
                    try {
                        setTitle(m.getLabel(), orgName);

                        Feed feed = (Feed) m.getData();
                        RSSFeedFragment fragment = new RSSFeedFragment();
                        Bundle args = new Bundle();
                        args.putString("URL", feed.getUrl());
                        args.putString("Name", feed.getName());
                        fragment.setArguments(args);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, fragment, "RSSFeedFragment")
                                .commit();
                    } catch (Exception exc) {
                        Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT).show();
                    }
                } else if (id.equals("library")) {
                    try {
                        setTitle(m.getLabel(), orgName);

                        LibrariesFragment fragment = new LibrariesFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, fragment, "LibrariesFragment")
                                .commit();
                    } catch (Exception exc) {
                        Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT).show();
                    }
                } else if (id.equals("blog")) {
                    try {
                        setTitle(m.getLabel(), orgName);

                        BlogsFragment fragment = new BlogsFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, fragment, "BlogsFragment")
                                .commit();
                    } catch (Exception exc) {
                        Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT).show();
                    }
                } else if (id.equals("volunteer")) {
                    try {
                        setTitle(m.getLabel(), orgName);

                        VolunteerFragment fragment = new VolunteerFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, fragment, "VolunteerFragment")
                                .commit();
                    } catch (Exception exc) {
                        Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT).show();
                    }
                } else if (id.equals("eventsential")) {
                    // Searches the installed packages for the org's Eventsential package id. If it
                    // is absent, a fragment prompting the download is shown; if present, its
                    // launch intent is started in a new task. A missing launch intent surfaces as
                    // an exception and a toast naming the app through its [AppName] placeholder.
                    // In the launched case loadedItem stays true, so the entry is still
                    // highlighted.
                    Organization org = getApplicationManager().getSelectedOrg();

                    // Determine if the Eventsential package is found on the device
                    boolean foundEventsential = false;
                    try {
                        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
                        for (PackageInfo appPackage : packages) {
                            if (appPackage.packageName.equals(org.getEsPackageId())) {
                                foundEventsential = true;
                                break;
                            }
                        }
                    } catch (Exception exc) {
                        Log.e(TAG, "Exception caught while attempting to search for Eventsential on the device: " + exc.getMessage());
                    }

                    // If Eventsential could not be located on the device, open the fragment
                    // to prompt the user to download it
                    if (!foundEventsential) {
                        setTitle(m.getLabel(), orgName);

                        EventsentialFragment fragment = new EventsentialFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, fragment, "EventsentialFragment")
                                .commit();
                    }

                    // If the app was found, start it and pass the tenant ID if one is set
                    else {
                        // Retrieve any Extras
                        String esAppName = org.getEsAppName();
                        String esPackageId = org.getEsPackageId();
                        Long tenantId = org.getEsTenantId();

                        try {
                            // Configure the Intent and start it
                            Intent intent = getPackageManager().getLaunchIntentForPackage(esPackageId);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            // TenantId is sent only when set and positive; null or 0 sends
                            // nothing.
                            if (tenantId != null && tenantId > 0) {
                                intent.putExtra("TenantId", tenantId);
                            }
                            startActivity(intent);
                        } catch (Exception exc) {
                            Log.e(TAG, "Unable to launch Eventsential: " + exc.getMessage());
                            if (exc.getMessage() == null) {
                                exc.printStackTrace();
                            }

                            Toast.makeText(this, getResources().getString(R.string.ErrorUnableToLaunchEventsential).replace("[AppName]", esAppName), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (id.equals("view-site")) {
                    try {
                        Organization org = getApplicationManager().getSelectedOrg();
                        Uri url = null;

                        // Get any available value in the community URL field
                        String communityUrl = org.getCommunityUrl();
                        if (!communityUrl.startsWith("http")) {
                            communityUrl = "http://" + communityUrl;
                        }

                        try {
                            url = Tools.ssoLinkForOrg(communityUrl, org, this);
                        } catch (Exception exc) {
                        }

                        if (url != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception exc) {
                        Toast.makeText(this, getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
                    }
                } else if (id.startsWith("custom")) {
                    // Custom links resolve their URL by label and open in an in-app
                    // WebviewFragment; a null Uri fails at toString and lands in the catch, which
                    // shows a toast.
                    try {
                        Organization org = getApplicationManager().getSelectedOrg();
                        Uri url = Tools.ssoLinkForOrg(org.getCustomNavUrlByLabel(m.getLabel()), org, this);
                        setTitle(m.getLabel(), orgName);
                        WebviewFragment fragment = new WebviewFragment();
                        fragment.url = url.toString();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, fragment, "WebViewFragment")
                                .commit();
                    } catch (Exception exc) {
                        Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT).show();
                    }
                } else if (id.equals("about")) {
                    setTitle(m.getLabel(), orgName);
                    AboutFragment fragment = new AboutFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "AboutFragment")
                            .commit();
                } else if (id.startsWith("community-")) {
                    // Community rows carry their key after the community- prefix; the title is the
                    // communities label and the subtitle the community name.
                    setTitle(getString(R.string.CommunitiesActivityLabel), m.getLabel());

                    String communityKey = id.replace("community-", "");

                    CommunityFragment fragment = new CommunityFragment();
                    Bundle args = new Bundle();
                    args.putString("CommunityKey", communityKey);
                    args.putString("CommunityName", m.getLabel());
                    fragment.setArguments(args);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "CommunityFragment")
                            .commit();
                } else if (id.equals("my-org-selected")) {
                    // The active org's row does nothing beyond closing the drawer.
                    loadedItem = false;
                } else if (id.equals("my-org-unselected")) {
                    // Switching orgs: the MyOrg kept as item data gives the tenant code, the full
                    // Organization is fetched from the application manager and made current, and a
                    // fresh MainActivity starts while finishAffinity ends this one and the
                    // activities below it in the task. The return skips closing the drawer, since
                    // this activity is finishing. Failures only log, and the current org stays
                    // active.
                    loadedItem = false;
                    try {
                        // Retrieve the organization that the user selected
                        MyOrg myOrg = (MyOrg) m.getData();
                        if (myOrg != null) {
                            Organization org = getApplicationManager().getOrg(myOrg.getTenantCode());
                            if (org != null) {
                                Log.d(TAG, "Attempting to switch to " + myOrg.getShortName());
                                getApplicationManager().setSelectedOrg(org);
                                Intent intent = new Intent(this, MainActivity.class);
                                startActivity(intent);
                                finishAffinity();
                                return;
                            } else {
                                Log.e(TAG, "Could not find organization " + myOrg.getTenantCode() + " in master list");
                            }
                        } else {
                            Log.e(TAG, "Could not retrieve organization data from menu item tag");
                        }

                    } catch (Exception exc) {
                        Log.e(TAG, "Failed to load organization: " + exc.getMessage());
                    }
                } else if (id.equals("my-org-add")) {
                    // Opens OrgAddActivity; when the user comes back, onResume rebuilds the menu
                    // so a new org appears.
                    loadedItem = false;
                    Intent intent = new Intent(this, OrgAddActivity.class);
                    startActivity(intent);
                } else if (id.equals("dashboard-widget")) {
                    setTitle(m.getLabel(), orgName);
                    DashboardWidgetInfoFragment fragment = new DashboardWidgetInfoFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "DashboardWidgetInfoFragment")
                            .commit();
                } else if (id.equals("org-shortcut")) {
                    setTitle(m.getLabel(), orgName);
                    OrgShortcutInfoFragment fragment = new OrgShortcutInfoFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "OrgShortcutInfoFragment")
                            .commit();
                }

                // Only entries that load content move the highlight: the id is recorded for
                // getView's tint, the row is checked, and the adapter is told to redraw.
                if (loadedItem) {
                    // Update the status of the selected items
                    highlightedMenuItemId = id;
                    mDrawerList.setItemChecked(position, true);
                    adapter.notifyDataSetChanged();
                    mDrawerList.refreshDrawableState();
                }

                // Close the drawer
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                Log.e(TAG, "Couldn't load menu item");
            }
        } catch (Exception exc) {
            Log.e(TAG, "Exception thrown when attempting to load menu item: " + exc.getMessage());
        }
    }

    /**
     * Replaces the drawer's community section with the cached list for the current filter. It does
     * nothing before the first setUpMenu has created the adapter. Inserts go through
     * adapter.insert, which changes mainMenu itself.
     */
    private void addCommunitiesToMenu() {
        if (adapter == null) {
            return;
        }

        // Offset of the next community relative to the insert position
        int communityPosition = 0;

        // Remove existing communities
        ArrayList<MainMenuItem>  itemsToRemove = new ArrayList<>();
        ListIterator<MainMenuItem> it = mainMenu.listIterator();
        while (it.hasNext()) {
            MainMenuItem m = it.next();
            // Old rows are matched by the communities header label as a prefix or by the
            // community- id prefix, so any row whose label starts with that header text is removed
            // with them.
            if (m.getLabel().startsWith(getString(R.string.MainMenuCommunitiesLabel)) || m.getId().startsWith("community-")) {
                itemsToRemove.add(m);
            }
        }
        mainMenu.removeAll(itemsToRemove);

        // Add in the communities based on selected filter
        List<Community> communityList;
        // Reads the application-manager cache for the selected set; a null cache yields the header
        // with no rows under it.
        if (communityFilter == CommunityFilter.mine) {
            communityList = getApplicationManager().getMyCommunities();
        } else if (communityFilter == CommunityFilter.canJoin) {
            communityList = getApplicationManager().getJoinableCommunities();
        } else {
            communityList = getApplicationManager().getAllCommunities();
        }

        // Find the position where communities should be added
        int position = 1;
        boolean foundPosition = false;
        it = mainMenu.listIterator();
        while (it.hasNext() && !foundPosition) {
            MainMenuItem m = it.next();
            if (m.getId().equals("_HEADER") && m.getLabel().equals(getString(R.string.MainMenuNewsLabel))) {
                foundPosition = true;
            } else {
                position++;
            }
        }

        // If the starting position couldn't be found (likely due to the lack of published news feeds),
        // then try to insert the communities before the tools section
        if (!foundPosition) {
            // The second pass anchors on the Tools header. If neither header exists, both passes
            // run to the end: with n entries, position ends at n+1, so the section is appended
            // after the last row.
            position = 1;
            it = mainMenu.listIterator();
            while (it.hasNext() && !foundPosition) {
                MainMenuItem m = it.next();
                if (m.getId().equals("_HEADER") && m.getLabel().equals(getString(R.string.MainMenuToolsLabel))) {
                    foundPosition = true;
                } else {
                    position++;
                }
            }
        }

        // position is at least 1 here, so this branch always runs. Each community goes to position
        // plus its offset, directly after the new header in list order.
        if (position > 0) {
            adapter.insert(new MainMenuItem("_HEADER", getString(R.string.MainMenuCommunitiesLabel), Integer.valueOf(0), 0), (position - 1));
            if (communityList != null) {
                for (Community c : communityList) {
                    String key = c.getCommunityKey();
                    String name = c.getCommunityName();
                    adapter.insert(new MainMenuItem("community-" + key, name, R.drawable.nav_users3), position + communityPosition);
                    communityPosition++;
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the count stored for this tenant at once, then starts a forced profile fetch whose
     * processUserProfile call replaces it. Runs on every drawer opening and on resume, so each
     * call starts a new request.
     */
    private void updateUnreadItemsCount() {
        // Update based on stored value
        if (adapter != null) {
            Organization org = getApplicationManager().getSelectedOrg();
            adapter.unreadItems = PreferencesManager.getUnreadMessageCount(this, org.getTenantCode());
            adapter.notifyDataSetChanged();
        }

        // Launch the task to update the data more frequently than an actual sync
        Organization org = getApplicationManager().getSelectedOrg();
        getUnreadItemsTask = new GetUserProfileTask(this);
        GetUserProfileTask.Args args = getUnreadItemsTask.new Args(org.getTenantCode(), true);
        getUnreadItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /************************************************************************
     ************************ DIALOG METHODS ********************************
     ************************************************************************/

    private void displayCommunityFilterDialog() {
        // This activity is set as the listener, so the dialog's choice comes back through
        // onCommunityFilterSelected.
        CommunityFilterDialog dialog = CommunityFilterDialog.newInstance(this);
        dialog.setCommunityFilterDialogListener(this);
        dialog.show(getSupportFragmentManager(), TAG_COMMUNITY_FILTER_DIALOG);
    }

    @Override
    public void onCommunityFilterSelected(CommunityFilter communityFilter) {
        // Only a change of filter re-renders. The new set is drawn from cache without a fetch, so
        // a set whose cache was never filled shows just the Communities header.
        if (communityFilter != this.communityFilter) {
            this.communityFilter = communityFilter;
            addCommunitiesToMenu();
        }
    }

    /************************************************************************
     ************************ NETWORK METHODS *******************************
     ************************************************************************/

    private void updateCommunities(boolean forceRefresh) {
        // For each of the three sets, a fetch starts when forced or when its cache is null or
        // empty. communitiesUpdated marks that the displayed set is being fetched, in which case
        // its task inserts the rows; otherwise this method renders from cache at once. Example:
        // filter all, my cache empty, all cache filled: only the mine fetch starts, the flag stays
        // false, and the cached all list is drawn now.
        boolean communitiesUpdated = false;

        if (forceRefresh || ApplicationManager.getInstance().getMyCommunities() == null || ApplicationManager.getInstance().getMyCommunities().isEmpty()) {
            Organization org = getApplicationManager().getSelectedOrg();
            updateMine = new GetCommunitiesTask(this);
            GetCommunitiesTask.Args args = updateMine.new Args(org.getTenantCode(), CommunityFilter.mine);
            updateMine.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

            if (communityFilter == CommunityFilter.mine) {
                communitiesUpdated = true;
            }
        }

        if (forceRefresh || ApplicationManager.getInstance().getAllCommunities() == null || ApplicationManager.getInstance().getAllCommunities().isEmpty()) {
            Organization org = getApplicationManager().getSelectedOrg();
            updateAll = new GetCommunitiesTask(this);
            GetCommunitiesTask.Args args = updateAll.new Args(org.getTenantCode(), CommunityFilter.all);
            updateAll.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

            if (communityFilter == CommunityFilter.all) {
                communitiesUpdated = true;
            }
        }

        if (forceRefresh || ApplicationManager.getInstance().getJoinableCommunities() == null || ApplicationManager.getInstance().getJoinableCommunities().isEmpty()) {
            Organization org = getApplicationManager().getSelectedOrg();
            updateJoinable = new GetCommunitiesTask(this);
            GetCommunitiesTask.Args args = updateJoinable.new Args(org.getTenantCode(), CommunityFilter.canJoin);
            updateJoinable.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

            if (communityFilter == CommunityFilter.canJoin) {
                communitiesUpdated = true;
            }
        }

        if (!communitiesUpdated) {
            addCommunitiesToMenu();
        }
    }

    private void updateContacts() {
        // Starts the contacts fetch for the selected tenant; Args is an inner class of the task,
        // so it is built through the task instance.
        Organization org = getApplicationManager().getSelectedOrg();
        getContactsTask = new GetContactsTask(this);
        GetContactsTask.Args args = getContactsTask.new Args(org.getTenantCode());
        getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * A class for managing the task to update contacts
     */
    public class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse> {
        /**
         * Context passed to the network call and to promptForLogin.
         */
        private Context context;

        /**
         * Constructor for the task
         *
         * @param context
         *            the context of the calling activity
         */
        public GetContactsTask(Context context) {
            this.context = context;
        }

        /**
         * Only the first Args is read; the network call runs off the main thread.
         */
        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().getContacts(context, args.tenantCode, false, true);
        }

        /**
         * A successful response is not used here. A failure whose message equals the
         * invalid-credentials string prompts for login; any other failure is only logged.
         */
        @Override
        protected void onPostExecute(NetworkResponse r) {
            super.onPostExecute(r);

            if (!r.success) {
                if (!r.success && r.message != null && r.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    promptForLogin(context);
                } else {
                    Log.e(TAG, "GetContactsTask failed: " + r.message);
                }
            }
        }

        /**
         * A class for holding the arguments to pass to the task
         */
        protected class Args {
            public String tenantCode;

            /**
             * Constructor for the arguments to pass to the task
             *
             * @param tenantCode
             *            the code representing the organization
             */
            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }
    }

    /**
     * A class for managing the task to update communities from the server
     */
    public class GetCommunitiesTask extends AsyncTask<GetCommunitiesTask.Args, Void, NetworkResponse> {
        private Context context;
        /**
         * Set in doInBackground from the Args and read in onPostExecute; AsyncTask makes fields
         * written in doInBackground visible in onPostExecute. This value decides which cache the
         * result fills.
         */
        private CommunityFilter filter;

        /**
         * Constructor for the task
         *
         * @param context
         *            the context of the calling activity
         */
        public GetCommunitiesTask(Context context) {
            this.context = context;
        }

        /**
         * Maps the filter to its call: mine and canJoin have their own calls, and every other
         * value, that is all, fetches the viewable communities.
         */
        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            filter = args.communityFilter;
            if (args.communityFilter == CommunityFilter.mine) {
                return NetworkManager.getInstance().getMyCommunities(context, args.tenantCode);
            } else if (args.communityFilter == CommunityFilter.canJoin) {
                return NetworkManager.getInstance().getJoinableCommunities(context, args.tenantCode);
            } else {
                return NetworkManager.getInstance().getViewableCommunities(context, args.tenantCode);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse r) {
            super.onPostExecute(r);

            // Stores the list in the cache for this task's filter, then redraws only if that
            // filter is still the one displayed; a response for another set just fills its cache
            // for a later filter switch. The unchecked cast and the menu update are guarded, and
            // an exception is logged, with a stack trace when it has no message.
            if (r.success) {
                try {
                    ArrayList<Community> communityList = (ArrayList<Community>) r.data;
                    if (filter == CommunityFilter.mine) {
                        getApplicationManager().setMyCommunities(communityList);
                    } else if (filter == CommunityFilter.canJoin) {
                        getApplicationManager().setJoinableCommunities(communityList);
                    } else {
                        getApplicationManager().setAllCommunities(communityList);
                    }

                    if (filter == communityFilter) {
                        addCommunitiesToMenu();
                    }
                } catch (Exception exc) {
                    Log.e(TAG, "Received a success response, but was unable to add communities to the menu: " + exc.getMessage());
                    if (exc.getMessage() == null) {
                        exc.printStackTrace();
                    }
                }
            } else {
                if (!r.success && r.message != null && r.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    promptForLogin(context);
                } else {
                    Log.e(TAG, "GetCommunitiesTask failed: " + r.message);
                }
            }
        }

        /**
         * A class for holding the arguments to pass to the task
         */
        public class Args {
            public String tenantCode;
            public CommunityFilter communityFilter;

            /**
             * Constructor for the arguments to pass to the task
             *
             * @param tenantCode
             *            the code representing the organization
             * @param communityFilter
             *            the set of communities to retrieve
             */
            public Args(String tenantCode, CommunityFilter communityFilter) {
                this.tenantCode = tenantCode;
                this.communityFilter = communityFilter;
            }
        }
    }

    /**
     * A class for retrieving the user's user profile data, including the unread items count
     */
    public class GetUserProfileTask extends AsyncTask<GetUserProfileTask.Args, Void, NetworkResponse> {
        private Context context;

        /**
         * Constructor for the task
         *
         * @param context
         *            the context of the calling activity
         */
        public GetUserProfileTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().getUserProfileJson(context, args.tenantCode, null, false, args.forceRefresh);
        }

        @Override
        protected void onPostExecute(NetworkResponse r) {
            super.onPostExecute(r);

            // A success carries the profile as a JSON string, which processUserProfile applies to
            // the drawer and the preferences; updateUnreadItemsCount always asks with forceRefresh
            // true.
            if (r.success) {
                String json = (String) r.data;
                processUserProfile(json);
            } else {
                if (!r.success && r.message != null && r.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    promptForLogin(context);
                } else {
                    Log.e(TAG, "GetUnreadItemsTask failed: " + r.message);
                }
            }
        }

        /**
         * A class for holding the arguments to pass to the task
         */
        public class Args {
            public String tenantCode;
            public boolean forceRefresh;

            /**
             * Constructor for the arguments to pass to the task
             *
             * @param tenantCode
             *            the code representing the organization
             * @param forceRefresh
             *            whether cached data should be bypassed
             */
            public Args(String tenantCode, boolean forceRefresh) {
                this.tenantCode = tenantCode;
                this.forceRefresh = forceRefresh;
            }
        }
    }

    /*******************************************************************************
     ************************* CUSTOM ADAPTER **************************************
     *******************************************************************************/

    /**
     * A custom adapter for managing the items displayed in the navigational menu
     */
    private class MenuAdapter extends ArrayAdapter<MainMenuItem> {
        /**
         * The application context
         */
        private Context context;

        /**
         * The total number of unread discussions and messages
         */
        public int unreadItems = 0;

        /**
         * Constructor for the object
         *
         * @param context
         *            the application context
         * @param objects
         *            the list of objects that should be populated in the adapter
         */
        public MenuAdapter(Context context, List<MainMenuItem> objects) {
            // Built with the shared mainMenu list, so the adapter and the activity see the same
            // rows.
            super(context, R.layout.navigation_menu_item, objects);
            this.context = context;
        }

        /**
         * Header rows report disabled, so the ListView does not treat them as clickable; every
         * other row, the hero included, stays enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            MainMenuItem item = getItem(position);
            return !item.getId().equals("_HEADER");
        }

        /**
         * Each row inflates one layout holding three blocks (hero, content, header) and shows
         * exactly one of them. Recycled views keep whatever the last bind set, so each branch
         * resets what another row may have changed: the filter button, badge, logo, icon tint and
         * label color are set or hidden on every bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MainMenuItem i = getItem(position);
            View view = convertView;
            Organization org = getApplicationManager().getSelectedOrg();

            // Reuse the recycled view when available
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.navigation_menu_item, parent, false);
            }

            // Find the widgets in the view
            LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
            LinearLayout header = (LinearLayout) view.findViewById(R.id.header);

            TextView label = (TextView) view.findViewById(R.id.label);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView badgeLabel = (TextView) view.findViewById(R.id.badgeLabel);
            TextView headerLabel = (TextView) view.findViewById(R.id.headerTitle);
            ImageView logo = (ImageView) view.findViewById(R.id.orgLogo);
            ImageView filterButton = (ImageView) view.findViewById(R.id.filterButton);

            FrameLayout hero = (FrameLayout) view.findViewById(R.id.hero);
            RoundedImageView heroPhoto = (RoundedImageView) view.findViewById(R.id.heroPhoto);
            TextView heroTitle = (TextView) view.findViewById(R.id.heroTitle);
            TextView heroSubtitle = (TextView) view.findViewById(R.id.heroSubtitle);

            // Tag the view with the menu item's id
            if (i != null) {
                String id = i.getId();
                view.setTag(id);
            } else {
                view.setTag(null);
            }

            // Populate the view's widgets with the proper data and ensure visibility
            if (i.getId().equals("user-profile")) {
                hero.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
                header.setVisibility(View.GONE);

                String photoUrl = PreferencesManager.getLoggedInAsPhoto(context, org.getTenantCode());
                // A stored photo URL that is empty or the literal text "null" falls back to the
                // placeholder image. Companies get an uncropped square photo and people a cropped
                // oval; Picasso shows the placeholder until the load finishes.
                if (!TextUtils.isEmpty(photoUrl) && !photoUrl.equals("null")) {
                    if (isCompany) {
                        heroPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        heroPhoto.setOval(false);
                    } else {
                        heroPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        heroPhoto.setOval(true);
                    }

                    Picasso.with(context)
                            .load(photoUrl)
                            .placeholder(R.drawable.nophoto)
                            .into(heroPhoto);
                } else {
                    heroPhoto.setImageResource(R.drawable.nophoto);
                }

                // The hero uses the org's main color and shows the stored display name over the
                // org's long name.
                hero.setBackgroundColor(org.getMainColor());
                heroTitle.setText(PreferencesManager.getLoggedInAsDisplayName(context, org.getTenantCode()));
                heroSubtitle.setText(org.getLongName());
            } else if (i.getId().equals("_HEADER")) {
                hero.setVisibility(View.GONE);
                content.setVisibility(View.GONE);
                header.setVisibility(View.VISIBLE);

                headerLabel.setText(i.getLabel());

                // Only the Communities header gets the filter button, with its listener reattached
                // on each bind; other headers hide a button a recycled view may still show.
                if (i.getLabel().equals(getString(R.string.MainMenuCommunitiesLabel))) {
                    filterButton.setVisibility(View.VISIBLE);
                    filterButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            displayCommunityFilterDialog();
                        }
                    });
                } else {
                    filterButton.setVisibility(View.GONE);
                }
            } else {
                hero.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                header.setVisibility(View.GONE);

                label.setText(i.getLabel());
                icon.setImageResource(i.getIconResource());

                // The highlight tint wins. The active org's row never becomes highlighted, because
                // selecting it loads no content, so it is tinted with the main color; every other
                // row clears a tint a recycled view may carry.
                if (i.getId().equals(highlightedMenuItemId)) {
                    icon.setColorFilter(org.getHlColor(), PorterDuff.Mode.SRC_ATOP);
                } else if (i.getId().equals("my-org-selected")) {
                    icon.setColorFilter(org.getMainColor(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    icon.setColorFilter(null);
                }

                // The badge appears only on the inbox row with a positive unread count; a count of
                // 0 hides it.
                if (i.getId().equals("inbox") && unreadItems > 0) {
                    badgeLabel.setVisibility(View.VISIBLE);
                    badgeLabel.getBackground().setColorFilter(org.getMainColor(), PorterDuff.Mode.SRC_ATOP);
                    badgeLabel.setText(String.valueOf(unreadItems));
                } else {
                    badgeLabel.setVisibility(View.GONE);
                }

                // Logos appear only on org rows that have a logo URL; a failed MyOrg cast is
                // logged and the logo hidden.
                if (!i.getId().equals("my-org-unselected") && !i.getId().equals("my-org-selected")) {
                    logo.setVisibility(View.GONE);
                } else {
                    try {
                        MyOrg myOrg = (MyOrg) i.getData();
                        if (myOrg != null && !TextUtils.isEmpty(myOrg.getLogoUrl())) {
                            logo.setVisibility(View.VISIBLE);
                            Picasso.with(context)
                                    .load(myOrg.getLogoUrl())
                                    .into(logo);
                        } else {
                            logo.setVisibility(View.GONE);
                        }
                    } catch (Exception exc) {
                        Log.e(TAG, "Failed to retrieve organization object for " + i.getLabel() + " from list adapter: " + exc.getMessage());
                        logo.setVisibility(View.GONE);
                    }
                }

                // The label color follows the same highlight rule as the icon.
                if (i.getId().equals(highlightedMenuItemId)) {
                    label.setTextColor(org.getHlColor());
                } else {
                    label.setTextColor(getResources().getColor(R.color.MaterialPrimaryTextColor));
                }
            }

            return view;
        }
    }

    /***********************************************************************
     ************************** GENERAL METHODS ****************************
     ***********************************************************************/

    /**
     * Parses the data from the provided JSON and either saves it for future use or updates existing records
     *
     * @param json
     *            the JSON data from the server
     */
    private void processUserProfile(String json) {
        // Applies up to three optional fields from the profile JSON; a field that is absent leaves
        // the current state alone. Nothing happens before the adapter exists, and JSON that fails
        // to parse is logged and ignored.
        if (adapter == null) {
            return;
        }

        if (json != null) {
            JSONObject dataObject = null;

            // Convert the returned data into a JSON object
            try {
                dataObject = new JSONObject(json);
            } catch (JSONException exc) {
                Log.e(TAG, "Error trying to parse JSON data: " + exc.getMessage());
            }
            if (dataObject == null) {
                return;
            }

            // Get the user's contact membership status based on the dataObject
            // if it has been updated
            if (dataObject.has("IsMember")) {
                // Membership status is stored per tenant.
                try {
                    boolean isMember = dataObject.getBoolean("IsMember");
                    Organization org = getApplicationManager().getSelectedOrg();
                    PreferencesManager.setUserIsMember(this, org.getTenantCode(), isMember);
                } catch (Exception exc) {
                    Log.e(TAG, "Unable to retrieve user's member status from API response: " + exc.getMessage());
                }
            }

            // Update the data displayed in the menu
            if (dataObject.has("UnreadMessageCount")) {
                // The unread count goes to the adapter, to preferences for the immediate display
                // in updateUnreadItemsCount, and to the dashboard widget. The redraw below runs
                // even when reading the count failed.
                try {
                    int messages = dataObject.getInt("UnreadMessageCount");
                    adapter.unreadItems = messages;
                    Organization org = getApplicationManager().getSelectedOrg();
                    PreferencesManager.setUnreadMessageCount(this, org.getTenantCode(), messages);
                    getApplicationManager().updateDashboardWidget();
                } catch (Exception exc) {
                    Log.e(TAG, "Unable to retrieve unread message count from API response: " + exc.getMessage());
                }

                adapter.notifyDataSetChanged();
            }

            // Update whether or not the user is a company
            if (dataObject.has("IsCompany") && dataObject.opt("IsCompany") != null) {
                // opt returns JSONObject.NULL, not null, for a JSON null, so that case passes the
                // check and optBoolean yields false; the string "true" yields true. No redraw is
                // triggered here, so the new value shows at the next bind of the hero row.
                isCompany = dataObject.optBoolean("IsCompany");
            }
        }
    }

    /**
     * Checks if Google Play Services has been installed and updated
     *
     * @return a Boolean indicating whether or not Google Play Services were updated properly
     */
    private boolean checkPlayServices() {
        // Get the SharedPreferences for the activity
        SharedPreferences sp = getSharedPreferences(hasSeenPlayServicesDialogKey, MODE_PRIVATE);
        // Returns true only when Play Services report success. The stored flag limits the install
        // or update dialog to once per stretch of failures: success clears it, and a recoverable
        // error shows the dialog only while the flag is unset, then sets it. Errors that are not
        // user-recoverable are only logged.
        boolean hasSeenPlayServicesDialog = sp.getBoolean(hasSeenPlayServicesDialogKey, false);

        // Confirm that the correct version of Google Play Services is installed
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // If Google Play Services is healthy, report success
        if (statusCode == ConnectionResult.SUCCESS) {
            // Reset the flag so that the user will again be prompted if an error occurs
            SharedPreferences.Editor editor = sp.edit();
            // Clearing the flag on success means a later failure prompts again.
            editor.putBoolean(hasSeenPlayServicesDialogKey, false);
            editor.apply();

            return true;
        }

        // If Google Play Services is not present or is out-of-date, prompt the user to install or update it
        else if (GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
            // If the user has not seen the Play Services dialog previously, display it,
            // and set the flag so the dialog is not displayed again
            if (!hasSeenPlayServicesDialog) {
                // Set a flag that the dialog was seen
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(hasSeenPlayServicesDialogKey, true);
                editor.apply();

                // Display the dialog
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(statusCode, this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                errorDialog.show();
            } else {
                Log.e(TAG, "Unrecoverable error returned from Google Play Services utility: " + statusCode);
            }

            return false;
        } else {
            Log.e(TAG, "Unrecoverable error returned from Google Play Services utility: " + statusCode);

            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise the default back behavior runs.
        if (this.mDrawerLayout.isDrawerOpen(this.mDrawerList)) {
            this.mDrawerLayout.closeDrawer(this.mDrawerList);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the action bar title and subtitle
     *
     * @param mTitle
     *            the title to display
     * @param mSubtitle
     *            the subtitle to display
     */
    public void setTitle(CharSequence mTitle, CharSequence mSubtitle) {
        // mTitle is kept because the drawer toggle restores it on close; the subtitle is only
        // applied here.
        this.mTitle = mTitle;
        this.mSubtitle = mSubtitle;
        getSupportActionBar().setTitle(this.mTitle);
        getSupportActionBar().setSubtitle(this.mSubtitle);
    }

    /*******************************************************************************************
     *************************** RECEIVERS AND REGISTERED LISTENERS ****************************
     *******************************************************************************************/

    /**
     * Override method in BaseActivity to ensure tasks are cancelled properly
     */
    @Override
    protected void cancelTasks() {
        // Cancels every community fetch and the unread-count fetch with interruption and clears
        // their fields. The contacts task is not included here; onDestroy cancels it.
        if (this.getCommunitiesTask != null) {
            this.getCommunitiesTask.cancel(true);
            this.getCommunitiesTask = null;
        }
        if (this.updateMine != null) {
            this.updateMine.cancel(true);
            this.updateMine = null;
        }
        if (this.updateAll != null) {
            this.updateAll.cancel(true);
            this.updateAll = null;
        }
        if (this.updateJoinable != null) {
            this.updateJoinable.cancel(true);
            this.updateJoinable = null;
        }
        if (this.getUnreadItemsTask != null) {
            this.getUnreadItemsTask.cancel(true);
            this.getUnreadItemsTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The contacts task, left out of cancelTasks, is cancelled here before the activity is
        // destroyed.
        if (this.getContactsTask != null) {
            this.getContactsTask.cancel(true);
            this.getContactsTask = null;
        }
        super.onDestroy();
    }

    /**
     * A receiver to act on notifications of when tenant catalogs have been updated
     */
    public class TenantCatalogUpdateReceiver extends BroadcastReceiver {
        /**
         * Recomputes the display name with the same rule as onCreate and recolors the action bar,
         * then rebuilds the menu so updated org data shows. The title already on the action bar,
         * held in mTitle, is not changed here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh the action bar and name for the selected organization, if any
            Organization org = getApplicationManager().getSelectedOrg();
            if (org != null) {
                setUpActionBar(getSupportActionBar(), null, org.getMainColor());
                orgName = org.getLongName();
                if (getApplicationManager().isBrandedVersion()) {
                    orgName = getString(R.string.app_name);
                } else if (org.getBrandedName().trim().length() > 0 && !org.getBrandedName().equals("null")) {
                    orgName = org.getBrandedName();
                }
            }

            // Set up the list of menu items displayed in the drawer so that changes in org can be rendered
            setUpMenu();
        }
    }
}
