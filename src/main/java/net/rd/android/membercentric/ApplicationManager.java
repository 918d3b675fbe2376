/*
 * Holds process-wide app state as an Application subclass: the tenant code, the selected
 * organization, the organization list with a case-insensitive lookup, and in-memory caches of
 * fetched content. onCreate sets the static instance, starts the push service, opens the Room
 * database, seeds MyOrg rows from a cached tenant catalog when the table is empty, gives every
 * stored org default dashboard items, and then schedules three timers. The timers run on their own
 * threads and read selectedOrg, while the catalog timer hands its work to an AsyncTask that
 * broadcasts on success. Content getters mostly create empty lists on demand, setters replace
 * lists, and destroy methods null them.
 */
package net.rd.android.membercentric;

import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.pkmmte.pkrss.Article;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.rd.android.membercentric.api.AuthenticationManager;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Announcement;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.InboxItem;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.VolunteerOpportunity;
import net.rd.android.membercentric.parser.JsonParsers;
import net.rd.android.membercentric.room.DashboardWidgetItem;
import net.rd.android.membercentric.room.DashboardWidgetItemDao;
import net.rd.android.membercentric.room.MyOrg;
import net.rd.android.membercentric.room.MyOrgDao;
import net.rd.android.membercentric.room.UserDataDb;
import net.rd.android.membercentric.util.GCMIntentService;
import net.rd.android.membercentric.util.Tools;
import net.rd.android.membercentric.widget.DashboardWidgetProvider;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Other code reaches this object through getInstance, which returns null until onCreate has
 * assigned it.
 */
public class ApplicationManager extends MultiDexApplication {
	private static final String TAG = "ApplicationManager";

	/**
	 * Timer periods are in milliseconds, so 1000 * 60 * 15 is 900,000 ms between runs.
	 */
	private static final long updateProfileInterval = 1000 * 60 * 15; // 15 minutes
	private static final long updateTenantCatalogInterval = 1000 * 60 * 15; // 15 minutes
	/**
	 * The token check runs hourly: 1000 * 60 * 60 is 3,600,000 ms.
	 */
	private static final long updateSelectedOrgAuthTokenInterval = 1000 * 60 * 60; // 60 minutes

	private static ApplicationManager instance;

	/**
	 * Set in onCreate from a string resource, lowercased; an empty value makes isBrandedVersion
	 * return false.
	 */
	private String tenantCode;
	/**
	 * Stays null if the settings lookup throws; RegisterDeviceTask sends whatever value is here.
	 */
	private String androidId;

	// User data cache
	private Organization selectedOrg;
	private List<Organization> orgList;
	/**
	 * Keys are tenant codes lowercased so lookups ignore case; Hashtable accepts neither null keys
	 * nor null values, which is why generateOrgCache skips such entries.
	 */
	private Hashtable<String, Organization> organizationCache = new Hashtable<>();
	private boolean refreshOrgList;
	/**
	 * Screens set and read these flags to decide whether to reload a list; this class only stores
	 * them and resets two of them at startup.
	 */
	private boolean refreshDiscussionList;
	private boolean refreshThreadList;
	private boolean refreshBlogList;

	// Data caches
	private List<Community> myCommunitiesCache;
	private List<Community> joinableCommunitiesCache;
	private List<Community> allCommunitiesCache;
	/**
	 * Keyed by thread key, so each discussion thread keeps its own message list.
	 */
	private HashMap<String, List<DiscussionMessage>> discussionMessagesCache;
	private List<Event> eventsCache;
	private List<Announcement> announcementsCache;
	private List<InboxItem> inboxItemsCache;
	private List<Article> rssItemsCache;
	private List<LibraryDocument> libraryDocumentsCache;
	private List<BlogEntry> blogEntriesCache;
	/**
	 * Declared as ArrayList so setVolunteerOpportunity can replace items in place by index.
	 */
	private ArrayList<VolunteerOpportunity> volunteerCache;

	// Features
	private int unreadInboxItemCount = 0;
	/**
	 * Null means the mask has not been computed yet; getAutoLinkMask fills it on first use.
	 */
	private Integer autoLinkMask = null;

	// Timers
	private UpdateProfileTask updateProfileTask;
	private UpdateTenantCatalogTask updateTenantCatalogTask;
	private UpdateSelectedOrgAuthTokenTask updateSelectedOrgAuthTokenTask;

	// Database
	private UserDataDb userDataDb = null;

	// Other
	private boolean useFakeData = false;

	/**
	 * Returns null if called before onCreate has run.
	 */
	public static ApplicationManager getInstance() {
		return instance;
	}

	/**
	 * Null until onCreate has built the database.
	 */
	public UserDataDb getUserDataDb() {
		return userDataDb;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned first so that getInstance already works for anything started later in this
		// method, such as the service and the timers.
		instance = this;
		Log.i(TAG, "App initialization started: version 145");

		// Clear user's cached data
		selectedOrg = null;
		refreshOrgList = false;
		refreshDiscussionList = false;

		// Enable Crashlytics
		Fabric.with(this, new Crashlytics());

		// Enable Flurry analytics
		new FlurryAgent.Builder().withLogEnabled(false).build(this, getString(R.string.FLURRY_APP_ID));

		// Set the tenant code
		setTenantCode(getString(R.string.HL_TENANT_CODE).toLowerCase());

		// Start GCM service
		try {
			// A failure to start the service is logged, and startup goes on without it.
			Intent intent = new Intent(this, GCMIntentService.class);
			startService(intent);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to start GCMIntentService: " + ex.getMessage());
		}

		// Set Android ID
		try {
			// The ID feeds push registration; on failure it stays null.
			androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to set Android ID: " + ex.getMessage());
		}

		// Initialize database
		this.userDataDb = Room.databaseBuilder(getApplicationContext(), UserDataDb.class, "user-data")
				.allowMainThreadQueries()
				.build();

		// Room is built with main-thread queries allowed because these DAO calls run synchronously
		// inside onCreate.
		final MyOrgDao myOrgDao = this.userDataDb.myOrgDao();
		List<MyOrg> myOrgs = myOrgDao.getAll();

		// If the database has no records in it, populate it
		if (myOrgs == null || myOrgs.isEmpty()) {
			Log.v(TAG, "Attempting to locate cached tenant catalog...");

			// Seeding happens only when the table is empty, which in practice means first launch
			// or no valid signed-in orgs so far.
			final String tenantCatalog = PreferencesManager.getTenantCatalog(this);
			if (!TextUtils.isEmpty(tenantCatalog)) {
				Log.v(TAG, "Cached tenant catalog found!");

				JSONArray tenantsJson = null;
				try {
					// The cached catalog must be a JSON object holding a "tenants" array; on a
					// parse error tenantsJson stays null and seeding is skipped.
					final JSONObject tenantCatalogJson = new JSONObject(tenantCatalog);
					tenantsJson = tenantCatalogJson.getJSONArray("tenants");
				} catch (JSONException e) {
					Log.w(TAG, "Could not parse cached tenant catalog: " + e.getMessage());
					// The stack trace is printed only when the message is null, since the log line
					// above would then carry no detail.
					if (e.getMessage() == null) {
						e.printStackTrace();
					}
				}

				if (tenantsJson != null && tenantsJson.length() > 0) {
					final List<Organization> organizations = JsonParsers.parseTenantCatalog(this, tenantsJson);
					final List<MyOrg> orgList = new ArrayList<>();

					// Add records for any valid users
					for (Organization organization : organizations) {
						// Only orgs with valid saved credentials become MyOrg rows; a catalog of 5
						// tenants with credentials for 2 yields 2 rows.
						if (!PreferencesManager.getCredentials(this, organization.getTenantCode()).isValid()) {
							continue;
						}

						final MyOrg myOrg = new MyOrg(
								organization.getTenantCode(),
								organization.getShortName(),
								organization.getLongName(),
								organization.getBrandedName(),
								organization.getLogoUrl(),
								organization.getMainColor(),
								organization.getHlColor()
						);
						orgList.add(myOrg);
					}

					// An empty list inserts nothing, so the table stays empty and seeding is tried
					// again on the next launch.
					myOrgDao.insertAll(orgList);
					Log.v(TAG, "Created records for " + orgList.size() + " selected organizations.");
				}
			}
		}
		else {
			Log.v(TAG, "Found " + myOrgs.size() + " selected organizations.");
		}

		// Ensure default dashboard items are set for each org
		for (MyOrg myOrg : myOrgDao.getAll()) {
			// The table is read again so rows inserted just above also get their default dashboard
			// items.
			this.ensureDefaultDashboardItems(myOrg.getTenantCode());
		}

		// Start polling tasks
		updateProfileTask = new UpdateProfileTask();
		Timer timerUpdateProfile = new Timer();
		// The first profile refresh waits one full interval, 15 minutes, and then repeats every 15
		// minutes.
		timerUpdateProfile.scheduleAtFixedRate(updateProfileTask, updateProfileInterval, updateProfileInterval);

		updateTenantCatalogTask = new UpdateTenantCatalogTask();
		Timer timerUpdateTenantCatalogTask = new Timer();
		// A delay of 0 fetches the catalog right away at startup and then every 15 minutes.
		timerUpdateTenantCatalogTask.scheduleAtFixedRate(updateTenantCatalogTask, 0, updateTenantCatalogInterval);

		updateSelectedOrgAuthTokenTask = new UpdateSelectedOrgAuthTokenTask();
		// Waits 20 seconds, then checks the selected org's token every hour; each Timer runs its
		// tasks on its own background thread.
		new Timer().scheduleAtFixedRate(updateSelectedOrgAuthTokenTask, 1000 * 20, updateSelectedOrgAuthTokenInterval);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		// Only the network layer's caches are cleared; the content caches in this class stay as
		// they are.
		NetworkManager.getInstance().clearAllCachedData();
	}

	public boolean isBrandedVersion() {
		// Null and empty tenant codes both count as the unbranded build.
		return !TextUtils.isEmpty(tenantCode);
	}

	public String getTenantCode() {
		return tenantCode;
	}

	public void setTenantCode(String tenantCode) {
		this.tenantCode = tenantCode;
	}

	public void updateDashboardWidget() {
		// An explicit intent with the action "UPDATE" goes only to DashboardWidgetProvider, which
		// decides how to refresh.
		Intent intent = new Intent(this, DashboardWidgetProvider.class);
		intent.setAction("UPDATE");
		sendBroadcast(intent);
	}

	/**
	 * Inserts defaults only when the tenant has no items, so items already set for a tenant are
	 * never overwritten.
	 */
	public void ensureDefaultDashboardItems(final String tenantCode) {
		final DashboardWidgetItemDao dao = this.userDataDb.dashboardWidgetItemDao();
		final List<DashboardWidgetItem> items = dao.getItems(tenantCode);
		// If this tenant has no existing dashboard items, set as default.
		if (items == null || items.isEmpty()) {
			final List<DashboardWidgetItem> defaultItems = Tools.defaultDashboardWidgetItems(this, tenantCode);
			dao.insert(defaultItems);
			Log.v("ApplicationManager", "Successfully inserted " + defaultItems.size() + " default dashboard widget items for " + tenantCode);
		}
	}

	/**
	 * The dynamic shortcut's ID is the tenant code itself; on older Android versions the method
	 * does nothing.
	 */
	public void removeDynamicShortcut(final String tenantCode) {
		// Dynamic launcher shortcuts are not available in Android versions
		// lower than Nougat 7.1 (API 25)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			try {
				final ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
				if (shortcutManager == null) {
					// Throwing here sends the missing-manager case through the same catch and log
					// as any other failure.
					throw new UnsupportedOperationException("ShortcutManager is null");
				}

				List<String> shortcutsToRemove = new ArrayList<>();
				shortcutsToRemove.add(tenantCode);
				shortcutManager.removeDynamicShortcuts(shortcutsToRemove);
			}
			catch (Exception ex) {
				Log.e(TAG, "Failed to update dynamic shortcuts: " + ex.getMessage());
			}
		}
	}

	// Indicates which links (e.g., email address, web URL) should be automatically recognized (i.e., "linkified")
	public Integer getAutoLinkMask() {
		// Computed once and then reused; calling setAutoLinkMask(null) makes the next call compute
		// it again.
		if (autoLinkMask == null) {
			// Web URLs and email addresses are recognized by default
			int combinedMask = Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES;

			// Email links should only be recognized if the device has a client that can send them
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			if (!this.canHandleIntent(this, emailIntent)) {
				// Both flags start set, so subtracting one clears it: with WEB_URLS 1 and
				// EMAIL_ADDRESSES 2, the mask 3 becomes 1 when no email client can handle the
				// intent.
				combinedMask -= Linkify.EMAIL_ADDRESSES;
			}

			// URL check
			final Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
			// If no activity can view a web link, the URL flag is cleared too; with neither
			// handler the mask is 0 and no links are recognized.
			if (!this.canHandleIntent(this, urlIntent)) {
				combinedMask -= Linkify.WEB_URLS;
			}

			autoLinkMask = combinedMask;
			return autoLinkMask;
		}
		else {
			return autoLinkMask;
		}
	}

	public void setAutoLinkMask(Integer mask) {
		autoLinkMask = mask;
	}

	public Organization getSelectedOrg() {
		return this.selectedOrg;
	}

	public void setSelectedOrg(final Organization org) {
		this.selectedOrg = org;
	}

	/**
	 * Never returns null: a missing list is replaced by an empty one, but that list is not indexed
	 * into organizationCache until setOrgList runs or getOrg misses.
	 */
	public List<Organization> getOrgList() {
		if (this.orgList == null) {
			this.orgList = new ArrayList<>();
		}
		return this.orgList;
	}

	/**
	 * The lookup is rebuilt to match the new list, so orgs from an earlier list disappear from
	 * getOrg.
	 */
	public void setOrgList(List<Organization> orgList) {
		this.orgList = orgList;

		// Clear the cache and build a new organization cache
		this.organizationCache.clear();
		this.generateOrgCache();
	}

	// Prevents repeatedly iterating through org list to find the desired organization
	private void generateOrgCache() {
		// Adds entries without clearing first, so callers that want a fresh index must clear it,
		// as setOrgList does.
		if (this.orgList == null) {
			return;
		}

		for (Organization org : this.orgList) {
			if (org != null && !TextUtils.isEmpty(org.getTenantCode())) {
				// When two orgs share a tenant code that differs only by case, the later one in
				// the list wins.
				this.organizationCache.put(org.getTenantCode().toLowerCase(), org);
			}
			else {
				Log.e(TAG, "Failed to add organization to cache; either the key or value is null");
			}
		}
	}

	@Nullable
	public Organization getOrg(@Nullable String tenantCode) {
		// If a valid tenant code wasn't provided, return nothing
		if (TextUtils.isEmpty(tenantCode)) {
			return null;
		}

		// If the org is found in the cache, return it
		if (this.organizationCache.containsKey(tenantCode.toLowerCase())) {
			return this.organizationCache.get(tenantCode.toLowerCase().toLowerCase());
		}
		// Otherwise, build the cache (only if org list is non-null). If the org is then found, return it. If not, return nothing.
		else {
			if (this.orgList != null) {
				// A miss triggers a rebuild, which picks up orgs added straight to the list
				// returned by getOrgList.
				this.generateOrgCache();

				if (this.organizationCache.containsKey(tenantCode.toLowerCase())) {
					return this.organizationCache.get(tenantCode.toLowerCase());
				}
			}

			return null;
		}
	}

	public void destroyOrgList() {
		// Only the list is dropped; organizationCache keeps its entries, so getOrg can still
		// return orgs cached earlier.
		this.orgList = null;
	}

	/**
	 * Clears all eleven content caches; the selected org, org list, org lookup and refresh flags
	 * are left as they are.
	 */
	public void destroyAllCachedTenantData() {
		destroyAnnouncements();
		destroyDiscussionMessages();
		destroyEvents();
		destroyInboxItems();
		destroyAllCommunities();
		destroyMyCommunities();
		destroyJoinableCommunities();
		destroyRSSItems();
		destroyBlogEntries();
		destroyLibraryDocuments();
		destroyVolunteerOpportunities();
	}

	/**
	 * Unlike most content getters, the community getters return null when nothing has been set or
	 * after a destroy.
	 */
	public List<Community> getAllCommunities() {
		return allCommunitiesCache;
	}

	public void setAllCommunities(List<Community> lstAllCommunities) {
		allCommunitiesCache = lstAllCommunities;
		// The given list is sorted in place by community name, so it must be non-null and mutable.
		Collections.sort(allCommunitiesCache, new CommunitiesComparator());
	}

	public void destroyAllCommunities() {
		allCommunitiesCache = null;
	}

	public List<Community> getMyCommunities() {
		return myCommunitiesCache;
	}

	public void setMyCommunities(List<Community> lstMyCommunities) {
		myCommunitiesCache = lstMyCommunities;
		Collections.sort(myCommunitiesCache, new CommunitiesComparator());
	}

	public void destroyMyCommunities() {
		myCommunitiesCache = null;
	}

	public List<Community> getJoinableCommunities() {
		return joinableCommunitiesCache;
	}

	public void setJoinableCommunities(List<Community> lstJoinableCommunities) {
		joinableCommunitiesCache = lstJoinableCommunities;
		Collections.sort(joinableCommunitiesCache, new CommunitiesComparator());
	}

	public void destroyJoinableCommunities() {
		joinableCommunitiesCache = null;
	}

	/**
	 * An unknown thread gives a fresh empty list that is not stored, so items added to it are not
	 * kept.
	 */
	public List<DiscussionMessage> getDiscussionMessages(String threadKey) {
		if (discussionMessagesCache != null && discussionMessagesCache.containsKey(threadKey)) {
			return discussionMessagesCache.get(threadKey);
		}
		else {
			return new ArrayList<>();
		}
	}

	public void setDiscussionMessages(String threadKey, List<DiscussionMessage> discussionMessages) {
		if (discussionMessagesCache == null) {
			discussionMessagesCache = new HashMap<>();
		}

		discussionMessagesCache.put(threadKey, discussionMessages);
	}

	public DiscussionMessage getDiscussionMessage(String threadKey, int index) {
		// Returns null for a negative index, an index at or past the end, or an uncached thread.
		if (discussionMessagesCache != null && discussionMessagesCache.containsKey(threadKey) && index >= 0 && discussionMessagesCache.get(threadKey).size() > index) {
			return discussionMessagesCache.get(threadKey).get(index);
		}
		else {
			return null;
		}
	}

	public void destroyDiscussionMessages() {
		discussionMessagesCache = null;
	}

	public boolean isRefreshDiscussionList() {
		return refreshDiscussionList;
	}

	public void setRefreshDiscussionList(boolean refreshDiscussionList) {
		this.refreshDiscussionList = refreshDiscussionList;
	}

	public boolean isRefreshThreadList() {
		return refreshThreadList;
	}

	public void setRefreshThreadList(boolean refreshThreadList) {
		this.refreshThreadList = refreshThreadList;
	}

	public boolean isRefreshBlogList() {
		return refreshBlogList;
	}

	public void setRefreshBlogList(boolean refreshBlogList) {
		this.refreshBlogList = refreshBlogList;
	}

	public List<Announcement> getAnnouncements() {
		// Creates and stores an empty list on demand, so callers never get null; the same pattern
		// holds for events, inbox, RSS, library, blog and volunteer items.
		if (announcementsCache == null) {
			announcementsCache = new ArrayList<>();
		}

		return announcementsCache;
	}

	public void setAnnouncements(ArrayList<Announcement> lstAnnouncements) {
		announcementsCache = lstAnnouncements;
	}

	public Announcement getAnnouncement(int index) {
		// An index at or past the end of the list, or a missing cache, gives null.
		if (announcementsCache != null && announcementsCache.size() > index) {
			return announcementsCache.get(index);
		}
		else {
			return null;
		}
	}

	public void destroyAnnouncements() {
		announcementsCache = null;
	}

	public List<Event> getEvents() {
		if (eventsCache == null) {
			eventsCache = new ArrayList<>();
		}

		return eventsCache;
	}

	public void setEvents(ArrayList<Event> lstEvents) {
		eventsCache = lstEvents;
	}

	public Event getEvent(int index) {
		if (eventsCache != null && eventsCache.size() > index) {
			return eventsCache.get(index);
		}
		else {
			return null;
		}
	}

	public void destroyEvents() {
		eventsCache = null;
	}

	public List<InboxItem> getInboxItems() {
		if (inboxItemsCache == null) {
			inboxItemsCache = new ArrayList<>();
		}

		return inboxItemsCache;
	}

	/**
	 * Only replaces an existing position and never appends; on a list of size 3, index 3 is logged
	 * and ignored.
	 */
	public void setInboxItem(int index, InboxItem item) {
		if (inboxItemsCache == null) {
			inboxItemsCache = new ArrayList<>();
		}

		try {
			inboxItemsCache.set(index, item);
		}
		catch (IndexOutOfBoundsException ex) {
			Log.e(TAG, "Attempted to set inbox item at out-of-bounds index " + index + " (array size is " + inboxItemsCache.size() + ")");
		}
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to it show up here.
	 */
	public void setInboxItems(ArrayList<InboxItem> lstInboxItems) {
		inboxItemsCache = lstInboxItems;
	}

	public InboxItem getInboxItem(int index) {
		if (inboxItemsCache != null && inboxItemsCache.size() > index) {
			return inboxItemsCache.get(index);
		}
		else {
			return null;
		}
	}

	public void destroyInboxItems() {
		inboxItemsCache = null;
	}

	public List<Article> getRSSItems() {
		if (rssItemsCache == null) {
			rssItemsCache = new ArrayList<>();
		}

		return rssItemsCache;
	}

	public void setRSSItems(ArrayList<Article> lstRSSItems) {
		rssItemsCache = lstRSSItems;
	}

	public Article getRSSItem(int index) {
		if (rssItemsCache != null && rssItemsCache.size() > index) {
			return rssItemsCache.get(index);
		}
		else {
			return null;
		}
	}

	public void destroyRSSItems() {
		rssItemsCache = null;
	}

	public List<LibraryDocument> getLibraryDocuments() {
		if (libraryDocumentsCache == null) {
			libraryDocumentsCache = new ArrayList<>();
		}

		return libraryDocumentsCache;
	}

	public void setLibraryDocuments(List<LibraryDocument> lstLibraryDocuments) {
		libraryDocumentsCache = lstLibraryDocuments;
	}

	public LibraryDocument getLibraryDocument(int index) {
		if (libraryDocumentsCache != null && libraryDocumentsCache.size() > index) {
			return libraryDocumentsCache.get(index);
		}
		else {
			return null;
		}
	}

	public void destroyLibraryDocuments() {
		libraryDocumentsCache = null;
	}

	public List<BlogEntry> getBlogEntries() {
		if (blogEntriesCache == null) {
			blogEntriesCache = new ArrayList<>();
		}

		return blogEntriesCache;
	}

	public void setBlogEntries(List<BlogEntry> lstBlogEntries) {
		blogEntriesCache = lstBlogEntries;
	}

	/**
	 * Returns null when the cache is missing or the index is at or past its end.
	 */
	public BlogEntry getBlogEntry(int index) {
		if (blogEntriesCache != null && blogEntriesCache.size() > index) {
			return blogEntriesCache.get(index);
		}
		else {
			return null;
		}
	}

	public void destroyBlogEntries() {
		blogEntriesCache = null;
	}

	public ArrayList<VolunteerOpportunity> getVolunteerOpportunities() {
		if (volunteerCache == null) {
			volunteerCache = new ArrayList<>();
		}

		return volunteerCache;
	}

	public void setVolunteerOpportunities(ArrayList<VolunteerOpportunity> lstVolunteerOpportunities) {
		volunteerCache = lstVolunteerOpportunities;
	}

	public VolunteerOpportunity getVolunteerOpportunity(int index) {
		if (volunteerCache != null && volunteerCache.size() > index) {
			return volunteerCache.get(index);
		}
		else {
			return null;
		}
	}

	/**
	 * As with inbox items, only existing positions can be replaced; out-of-range indexes are
	 * logged and ignored.
	 */
	public void setVolunteerOpportunity(int index, VolunteerOpportunity item) {
		if (volunteerCache == null) {
			volunteerCache = new ArrayList<>();
		}

		try {
			volunteerCache.set(index, item);
		}
		catch (IndexOutOfBoundsException ex) {
			Log.e(TAG, "Attempted to set volunteer item at out-of-bounds index " + index + " (array size is " + volunteerCache.size() + ")");
		}
	}

	public void destroyVolunteerOpportunities() {
		volunteerCache = null;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Counts a connecting network as online, and no active network as offline.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	protected boolean canHandleIntent(Context context, Intent intent) {
		final PackageManager pm = context.getPackageManager();
		// MATCH_DEFAULT_ONLY limits the result to activities that accept the default category,
		// which are the ones startActivity would resolve.
		final List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		return list.size() > 0;
	}

	public String getAndroidId() {
		return androidId;
	}

	/**
	 * Only stored here; other code reads the flag and decides what to do with it.
	 */
	public boolean getUseFakeData() {
		return useFakeData;
	}

	public void setUseFakeData(boolean value) {
		useFakeData = value;
	}

	public void fetchTenantCatalog() {
		GetTenantCatalogTask getTenantCatalogTask = new GetTenantCatalogTask();
		// The thread-pool executor lets this fetch run alongside other AsyncTasks instead of
		// waiting in the serial queue.
		getTenantCatalogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void registerForPush() {
		if (isOnline()) {
			// Get registration ID
			SharedPreferences prefs = getSharedPreferences("Preferences", 0);
			String regId = prefs.getString("GCMRegistrationID", "");

			// Without a stored registration ID, nothing is sent and nothing is logged.
			if (regId.length() > 0) {
				RegisterDeviceTask registerDeviceTask = new RegisterDeviceTask();
				registerDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, regId);
			}
		}
		else {
			Log.v(TAG, "Attempted to register for push, but device is not online");
		}
	}

	/**
	 * Takes the registration ID as its single parameter and needs a selected org to register
	 * against.
	 */
	protected class RegisterDeviceTask extends AsyncTask<String, Void, NetworkResponse> {

		@Override
		protected NetworkResponse doInBackground(String... params) {
			String regId = params[0];

			// An empty ID is a caller error and throws, rather than being returned as a failed
			// response.
			if (regId == null || regId.length() == 0) {
				// GCM registration ID required
				throw new IllegalArgumentException("GCM ID is required");
			}

			Organization org = getSelectedOrg();

			if (org == null) {
				// With no org selected, the task returns a failed response with the
				// unable-to-register message instead of calling the server.
				return new NetworkResponse(false, getApplicationContext().getString(R.string.ErrorUnableToRegister));
			}

			final String contactKey = PreferencesManager.getSelfContactKey(getApplicationContext(), org.getTenantCode());

			// The self contact key for the selected tenant, the branded flag and the device ID are
			// sent along with the tenant code.
			return NetworkManager.getInstance().registerForNotifications(getApplicationContext(), org.getTenantCode(), contactKey, 0, isBrandedVersion(), androidId);
		}

		@Override
		protected void onPostExecute(NetworkResponse networkResponse) {
			super.onPostExecute(networkResponse);

			// Only logs the outcome; callers get no further notice.
			if (networkResponse.success) {
				Log.v(TAG, "Registered device successfully!");
			}
			else {
				Log.e(TAG, "Failed to register device");
			}
		}
	}

	private class GetTenantCatalogTask extends AsyncTask<Void, Void, NetworkResponse> {
		@Override
		protected NetworkResponse doInBackground(Void... params) {
			// Passes the branded tenant code, which is empty for the unbranded build, together
			// with a false flag.
			return NetworkManager.getInstance().getTenantCatalog(getApplicationContext(), false, tenantCode);
		}

		@Override
		protected void onPostExecute(NetworkResponse networkResponse) {

			if (networkResponse.success) {
				Log.v(TAG, "Updated tenant catalog successfully.");

				// Notify receivers that the tenant list was updated
				Intent intent = new Intent("RD_MemberCentric_TenantsUpdated");
				// Broadcast only on success, so listeners reload the org list only when a new
				// catalog has arrived.
				sendBroadcast(intent);
			}
			else {
				Log.e(TAG, "Failed to update tenant catalog: " + networkResponse.message);
			}
		}
	}

	private class UpdateProfileTask extends TimerTask {
		public void run() {
			// Exceptions are caught because an uncaught exception in a TimerTask ends the Timer's
			// thread and stops all later runs.
			try {
				// Only bother fetching the user profile if an organization is selected
				if (getSelectedOrg() != null) {
					final Context context = getApplicationContext();
					final String tenantCode = getSelectedOrg().getTenantCode();

					Log.v(TAG, "Background task: Attempting to update user profile for " + tenantCode + "...");
					// The response is not used here; fetching it is the whole point of the task.
					NetworkManager.getInstance().getUserProfileJson(context, tenantCode, null, false, true);
				}
			}
			catch (Exception ex) {
				Log.w(TAG, "Background task: Error updating user profile: " + ex.getMessage());
				if (ex.getMessage() == null) {
					ex.printStackTrace();
				}
			}
		}
	}

	private class UpdateTenantCatalogTask extends TimerTask {
		public void run() {
			try {
				Log.v(TAG, "Background task: Updating tenant catalog...");
				// Runs on the timer thread, but the fetch itself is handed off to an AsyncTask, so
				// this returns at once.
				fetchTenantCatalog();
			}
			catch (Exception ex) {
				Log.w(TAG, "Background task: Error updating tenant catalog: " + ex.getMessage());
				if (ex.getMessage() == null) {
					ex.printStackTrace();
				}
			}
		}
	}

	private class UpdateSelectedOrgAuthTokenTask extends TimerTask {
		public void run() {
			Log.v(TAG, "Background task: Checking expiry timestamp of selected org's auth token...");

			// Reads the shared field from the timer thread; if no org is selected or no token is
			// stored, the run does nothing.
			if (selectedOrg != null) {
				AuthToken authToken = PreferencesManager.getAuthToken(getApplicationContext(), selectedOrg.getTenantCode());

				if (authToken != null) {
					// The outer instance's context is passed so the authentication manager can
					// reach preferences for the refresh.
					AuthenticationManager.getInstance().ensureTokenFreshness(ApplicationManager.this.getApplicationContext(), authToken);
				}
			}
		}
	}

	private class CommunitiesComparator implements Comparator<Community> {
		@Override
		public int compare(Community community1, Community community2) {
			// Orders case-insensitively, so "apple" sorts before "Banana".
			return community1.getCommunityName().compareToIgnoreCase(community2.getCommunityName());
		}

	}
}
