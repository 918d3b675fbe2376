/*
 * Gathers app-wide fixed values as static final fields: preference and registration property
 * names, numeric codes for purchase levels, notification types and dashboard widget items, string
 * keys for intent actions and extras, fragment and dialog tags, and ids for main menu entries and
 * shortcuts. Nothing is computed at run time. Each value is a compile-time constant, which Java
 * inlines into callers, so a changed value needs every referencing class rebuilt. Keys are plain
 * strings matched by exact, case-sensitive content, so a sender and receiver must use the same
 * constant for an extra, tag or id to line up.
 */
package net.rd.android.membercentric.model;

public class Constants {

    public static final String PREFERENCES_FILE = "Preferences";
    public static final int NOTIFICATION_ID = 696210;

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * PROPERTY_REG_ID and GCM_REGISTRATION_ID are different strings, so a value stored under one
     * name is not found under the other.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String GCM_REGISTRATION_ID = "GCMRegistrationID";

    /**
     * Purchase levels are not declared in numeric order: express is 0, legacy dedicated 3000 and
     * professional 4000. A numeric comparison therefore ranks professional above legacy dedicated,
     * and both above express.
     */
    public static final int PURCHASE_LEVEL_EXPRESS = 0;
    public static final int PURCHASE_LEVEL_PROFESSIONAL = 4000;
    public static final int PURCHASE_LEVEL_LEGACY_DEDICATED = 3000;

    /**
     * Notification types run from 0 to 3 without gaps, with UNKNOWN as the last value.
     */
    public static final int NOTIFICATION_TYPE_DISCUSSION = 0;
    public static final int NOTIFICATION_TYPE_INBOX = 1;
    public static final int NOTIFICATION_TYPE_ANNOUNCEMENT = 2;
    public static final int NOTIFICATION_TYPE_UNKNOWN = 3;

    /**
     * These are compared as strings, so case matters: "alerts" does not equal UPDATE_TYPE_ALERTS.
     */
    public static final String UPDATE_TYPE_ALERTS = "Alerts";
    public static final String UPDATE_TYPE_ALL = "All";

    /**
     * Badge types share words with the notification types above but are strings, not those int
     * codes, so the two sets cannot be compared directly.
     */
    public static final String BADGE_TYPE_DISCUSSION = "Discussion";
    public static final String BADGE_TYPE_INBOX = "Inbox";
    public static final String BADGE_TYPE_ANNOUNCEMENT = "Announcement";

    /**
     * Volunteer opportunity list values are single camel-case words with no spaces.
     */
    public static final String VOLUNTEER_OPPORTUNITIES_AVAILABLE = "AvailableOpportunities";
    public static final String VOLUNTEER_OPPORTUNITIES_MINE = "MyOpportunities";

    /**
     * Blog entry sort values; TopRated is written as one word, so it must be matched exactly in
     * that form.
     */
    public static final String BLOG_ENTRIES_RECENT = "Recent";
    public static final String BLOG_ENTRIES_POPULAR = "Popular";
    public static final String BLOG_ENTRIES_TOPRATED = "TopRated";

    /**
     * Task types are carried as strings, so an unrecognised value is simply a string that equals
     * neither constant.
     */
    public static final String TASK_TYPE_COMMUNITY_INVITE = "CommunityInvite";
    public static final String TASK_TYPE_SEND_DIRECT_MESSAGE = "SendDirectMessage";

    /**
     * All four actions share the RD_MemberCentric_ prefix; a receiver must register for the exact
     * full string to get the matching broadcast.
     */
    public static final String INTENT_FILTER_UPDATE_DATA = "RD_MemberCentric_UpdateData";
    public static final String INTENT_FILTER_ALERTS = "RD_MemberCentric_AlertsUpdated";
    public static final String INTENT_FILTER_TENANT_CATALOG = "RD_MemberCentric_TenantsUpdated";
    public static final String INTENT_FILTER_INSTALL_REFERRER_UPDATED= "RD_MemberCentric_InstallReferrerUpdated";

    /**
     * Extra keys are mostly the constant's name written in camel case. INTENT_EXTRA_INDEX uses the
     * short key idx, and the key for INTENT_EXTRA_ISSENT starts with a lowercase letter, so code
     * that reads these extras must use the constants rather than retyping the names.
     */
    public static final String INTENT_EXTRA_NO_AUTO_LOGIN = "NoAutoLogin";
    public static final String INTENT_EXTRA_FROM_CODE_OF_CONDUCT = "FromCodeOfConduct";
    public static final String INTENT_EXTRA_REPLY_TO_SENDER = "ReplyToSender";
    public static final String INTENT_EXTRA_TITLE = "Title";
    public static final String INTENT_EXTRA_NAME = "Name";
    public static final String INTENT_EXTRA_URL = "URL";
    public static final String INTENT_EXTRA_ENTRIES = "Entries";
    public static final String INTENT_EXTRA_INDEX = "idx";
    public static final String INTENT_EXTRA_BLOG_KEY = "BlogKey";
    public static final String INTENT_EXTRA_COMMUNITY_KEY = "CommunityKey";
    public static final String INTENT_EXTRA_LIBRARY_KEY = "LibraryKey";
    public static final String INTENT_EXTRA_TASK_TYPE = "TaskType";
    public static final String INTENT_EXTRA_UPDATE_TYPES = "UpdateTypes";
    public static final String INTENT_EXTRA_CONTACT_KEY = "ContactKey";
    public static final String INTENT_EXTRA_AUTHOR_NAME = "AuthorName";
    public static final String INTENT_EXTRA_RECIPIENT_NAME = "RecipientName";
    public static final String INTENT_EXTRA_CONTACT_NAME = "ContactName";
    public static final String INTENT_EXTRA_SUBJECT = "Subject";
    public static final String INTENT_EXTRA_BODY = "Body";
    public static final String INTENT_EXTRA_MESSAGE_KEY = "MessageKey";
    public static final String INTENT_EXTRA_THREAD_KEY = "ThreadKey";
    public static final String INTENT_EXTRA_ISSENT = "isSent";
    /**
     * Its key text is MessageType, not a form of the constant's name, so an extra stored under the
     * literal "MessageType" is read by this constant.
     */
    public static final String INTENT_EXTRA_INBOX_ITEM_TYPE = "MessageType";
    public static final String INTENT_EXTRA_HIDE_WELCOME = "HideWelcome";
    /**
     * Differs from INTENT_EXTRA_TENANT_CODE below, so the two extras can both travel in one intent
     * without overwriting each other.
     */
    public static final String INTENT_EXTRA_GCM_TENANT_CODE = "GCMTenantCode";
    public static final String INTENT_EXTRA_DISCUSSION_NAME = "DiscussionName";
    public static final String INTENT_EXTRA_DISCUSSION_KEY = "DiscussionKey";
    public static final String INTENT_EXTRA_DISCUSSION_POST_KEY = "DiscussionPostKey";
    public static final String INTENT_EXTRA_DISCUSSION_THREAD_AUTHOR_KEY = "DiscussionThreadAuthorKey";
    public static final String INTENT_EXTRA_DISCUSSION_ORIGINAL_MESSAGE_KEY = "DiscussionOriginalMessageKey";
    public static final String INTENT_EXTRA_SHOW_COMMUNITY = "ShowCommunity";
    public static final String INTENT_EXTRA_IS_COMMUNITY_MEMBER = "IsCommunityMember";
    public static final String INTENT_EXTRA_SHOW_UNPUBLISHED = "ShowUnpublished";
    public static final String INTENT_EXTRA_MENTION_MARKUP = "MentionMarkup";
    public static final String INTENT_EXTRA_LIBRARY_NAME = "LibraryName";
    public static final String INTENT_EXTRA_LIBRARY_DESCRIPTION = "LibraryDescription";
    public static final String INTENT_EXTRA_SELECTED_ITEM = "SelectedItem";
    public static final String INTENT_EXTRA_COMMUNITY_NAME = "CommunityName";
    public static final String INTENT_EXTRA_TENANT_ID = "TenantId";
    public static final String INTENT_EXTRA_DASHBOARD_ITEM_ID = "DashboardItemId";
    public static final String INTENT_EXTRA_MEMBER_COUNT = "MemberCount";
    public static final String INTENT_EXTRA_PICKER_MODE = "PickerMode";
    public static final String INTENT_EXTRA_COLLECTION_TYPE = "CollectionType";
    /**
     * Same text as CRASHLYTICS_CUSTOM_KEY_TENANTCODE, but the two are used as keys in separate
     * places, so equal text causes no clash.
     */
    public static final String INTENT_EXTRA_TENANT_CODE = "TenantCode";
    public static final String INTENT_EXTRA_VIEW_PERMISSION = "ViewPermission";
    public static final String INTENT_EXTRA_COMMENT_PERMISSION = "CommentPermission";
    public static final String INTENT_EXTRA_WAS_PUBLISHED = "WasPublished";
    public static final String INTENT_EXTRA_PAGE_SUBTITLE = "PageSubtitle";
    public static final String INTENT_EXTRA_FORCE_UPDATE = "ForceUpdate";

    /**
     * Library collection names are single capitalised words compared by exact content.
     */
    public static final String LIBRARY_COLLECTION_LATEST = "Latest";
    public static final String LIBRARY_COLLECTION_MY = "My";
    public static final String LIBRARY_COLLECTION_FAVORITE = "Favorite";

    /**
     * These are the values inbox items return from getType; CommunityInvitation returns the third
     * one. Note that the message type's text is InboxMessage rather than just Message.
     */
    public static final String INBOX_ITEM_TYPE_FRIENDREQUEST = "FriendRequest";
    public static final String INBOX_ITEM_TYPE_MESSAGE = "InboxMessage";
    public static final String INBOX_ITEM_TYPE_COMMUNITYINVITATION = "CommunityInvitation";

    /**
     * Dialog tags, each a distinct string, so a lookup by tag can tell one dialog from another.
     */
    public static final String TAG_YES_NO_DIALOG = "YesNoDialog";
    public static final String TAG_ERROR_DIALOG = "ErrorDialog";
    public static final String TAG_LOADING_DIALOG = "LoadingDialog";
    public static final String TAG_LOGIN_DIALOG = "LoginPromptDialog";
    public static final String TAG_DASHBOARD_WIDGET_EDIT = "DashboardWidgetEditTileDialog";

    /**
     * Fragment tags follow the fragment's class-like name. Two fragments added under one tag
     * cannot be told apart by that tag, so each screen keeps its own string.
     */
    public static final String FRAGMENT_ORG_LIST = "OrgListFragment";
    public static final String FRAGMENT_COMMUNITY = "CommunityFragment";
    public static final String FRAGMENT_ANNOUNCEMENTS = "AnnouncementsFragment";
    public static final String FRAGMENT_BLOGS = "BlogsFragment";
    public static final String FRAGMENT_BLOG_ENTRY_DETAIL_PAGER = "BlogEntriesPagerFragment";
    public static final String FRAGMENT_BLOG_ENTRY_COMMENTS = "BlogEntryCommentsFragment";
    public static final String FRAGMENT_BLOG_ENTRY_DETAIL = "BlogEntryDetailFragment";
    public static final String FRAGMENT_LIBRARIES = "LibrariesFragment";
    public static final String FRAGMENT_LIBRARY_COLLECTION = "LibraryCollectionFragment";
    public static final String FRAGMENT_LIBRARY_ENTRIES = "LibraryEntriesFragment";
    public static final String FRAGMENT_LIBRARY_ENTRY_DETAIL_PAGER = "LibraryEntriesPagerFragment";
    public static final String FRAGMENT_LIBRARY_ENTRY_DETAIL = "LibraryEntryDetailFragment";
    public static final String FRAGMENT_PEOPLE = "PeopleFragment";
    public static final String FRAGMENT_USER_PROFILE = "UserProfileFragment";
    public static final String FRAGMENT_EVENTS = "EventsFragment";
    public static final String FRAGMENT_EVENT_DETAIL_PAGER = "EventsPagerFragment";
    public static final String FRAGMENT_DISCUSSIONS = "DiscussionsFragment";
    public static final String FRAGMENT_MESSAGE_COMPOSE = "MessageComposeFragment";
    public static final String FRAGMENT_INBOX = "InboxFragment";
    public static final String FRAGMENT_INBOX_DETAIL_PAGER = "InboxMessagesPagerFragment";
    public static final String FRAGMENT_INBOX_DETAIL = "InboxMessageDetailFragment";
    public static final String FRAGMENT_VOLUNTEER = "VolunteerFragment";
    public static final String FRAGMENT_VOLUNTEER_DETAIL_PAGER = "VolunteerPagerFragment";
    public static final String FRAGMENT_ABOUT = "AboutFragment";
    public static final String FRAGMENT_RSS_FEED = "RSSFeedFragment";
    public static final String FRAGMENT_RSS_DETAIL_PAGER = "RSSPagerFragment";
    public static final String FRAGMENT_RSS_DETAIL = "RSSDetailFragment";
    public static final String FRAGMENT_LOGIN = "LoginFragment";
    public static final String FRAGMENT_COMMUNITY_MEMBERS = "CommunityMembersFragment";
    public static final String FRAGMENT_COMMUNITY_LIBRARY = "CommunityLibraryFragment";
    public static final String FRAGMENT_COMMUNITY_BLOGS = "CommunityBlogsFragment";
    public static final String FRAGMENT_QR_CODE = "QRCodeFragment";
    public static final String FRAGMENT_EVENTSENTIAL = "EventsentialFragment";
    public static final String FRAGMENT_EVENT_DETAIL = "EventDetailFragment";
    public static final String FRAGMENT_SHORTCUT_INFO = "OrgShortcutInfoFragment";
    /**
     * Same string as FRAGMENT_SHORTCUT_INFO, so the two constants are equal wherever they are
     * compared and either one finds a fragment added under the other.
     */
    public static final String FRAGMENT_ORG_SHORTCUT_INFO = "OrgShortcutInfoFragment";
    public static final String FRAGMENT_BLOG_ENTRY_RELATEDLINKS = "BlogEntryRelatedLinksFragment";
    public static final String FRAGMENT_DISCUSSION_DETAIL_PAGER = "DiscussionMessagesPagerFragment";
    public static final String FRAGMENT_DISCUSSION_DETAIL = "DiscussionMessageDetailFragment";
    public static final String FRAGMENT_THREAD_DETAIL = "ThreadFragment";
    public static final String FRAGMENT_WIDGET_INFO = "DashboardWidgetInfoFragment";
    public static final String FRAGMENT_ANNOUNCEMENT_DETAIL_PAGER = "AnnouncementsPagerFragment";
    public static final String FRAGMENT_ANNOUNCEMENT_DETAIL = "AnnouncementDetailFragment";
    public static final String FRAGMENT_WEB_VIEW = "WebViewFragment";
    public static final String FRAGMENT_TWITTER_FEED = "TwitterFeedFragment";

    public static final int REQUEST_CHOOSE_ORG = -12345;

    /**
     * The two shortcut prefixes differ only in their first letter and are both three characters
     * long, so the kind of a shortcut id can be read from its first three characters.
     */
    public static final String PINNED_SHORTCUT_PREFIX = "ps-";
    public static final String DYNAMIC_SHORTCUT_PREFIX = "ds-";

    /**
     * Menu item ids are mostly lowercase and hyphenated. The header id starts with an underscore
     * and is uppercase, and cbeUrl and cbeHtml are camel case. All are compared exactly.
     */
    public static final String MAIN_MENU_ITEM_HEADER = "_HEADER";
    public static final String MAIN_MENU_ITEM_MYORG = "my-org-unselected";
    public static final String MAIN_MENU_ITEM_MYORG_SELECTED = "my-org-selected";
    public static final String MAIN_MENU_ITEM_MYORG_ADD = "my-org-add";
    public static final String MAIN_MENU_ITEM_CHANGESITE = "change-site";
    public static final String MAIN_MENU_ITEM_VIEWSITE = "view-site";
    public static final String MAIN_MENU_ITEM_PROFILE = "user-profile";
    public static final String MAIN_MENU_ITEM_INBOX = "inbox";
    public static final String MAIN_MENU_ITEM_DISCUSSIONS = "all-discussions";
    public static final String MAIN_MENU_ITEM_ANNOUNCEMENTS = "announcements";
    public static final String MAIN_MENU_ITEM_BLOGS = "blog";
    public static final String MAIN_MENU_ITEM_LIBRARIES = "library";
    public static final String MAIN_MENU_ITEM_EVENTS = "events";
    public static final String MAIN_MENU_ITEM_PEOPLE = "people";
    public static final String MAIN_MENU_ITEM_VOLUNTEER = "volunteer";
    public static final String MAIN_MENU_ITEM_CBEURL = "cbeUrl";
    public static final String MAIN_MENU_ITEM_CBEHTML = "cbeHtml";
    public static final String MAIN_MENU_ITEM_EVENTSENTIAL = "eventsential";
    public static final String MAIN_MENU_ITEM_ABOUT = "about";
    /**
     * Ends in a hyphen, unlike every other menu id here.
     */
    public static final String MAIN_MENU_ITEM_COMMUNITY = "community-";
    public static final String MAIN_MENU_ITEM_CUSTOM = "custom";
    public static final String MAIN_MENU_ITEM_ORG_SHORTCUT = "org-shortcut";
    public static final String MAIN_MENU_ITEM_RSS = "rss";
    public static final String MAIN_MENU_ITEM_TWITTER = "twitter";
    public static final String MAIN_MENU_ITEM_DASHBOARD_WIDGET = "dashboard-widget";

    /**
     * Same text as INTENT_EXTRA_TENANT_CODE, but it names a Crashlytics custom key, not an intent
     * extra.
     */
    public static final String CRASHLYTICS_CUSTOM_KEY_TENANTCODE = "TenantCode";

    /**
     * Dashboard widget items are numbered from 1 to 4 rather than from 0, so 0 is not any of them.
     */
    public static final int DASHBOARD_WIDGET_ITEM_INBOX = 1;
    public static final int DASHBOARD_WIDGET_ITEM_DISCUSSIONS = 2;
    public static final int DASHBOARD_WIDGET_ITEM_ANNOUNCEMENTS = 3;
    public static final int DASHBOARD_WIDGET_ITEM_PEOPLE = 4;

}
