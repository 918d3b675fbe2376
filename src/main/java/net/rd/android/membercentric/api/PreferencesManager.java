package net.rd.android.membercentric.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.UserCredentials;
import net.rd.android.membercentric.room.DashboardWidgetItem;
import net.rd.android.membercentric.room.DashboardWidgetItemDao;

import org.joda.time.DateTime;

/**
 * A class to manage client storage of preferences and other client-side
 * (app session) persistent settings.
 */
public class PreferencesManager {

    private static final String TAG = "PreferencesManager";

    /**
     * Each group of settings is kept in its own preferences file, named by the group key plus "_"
     * plus an identifier, such as "MENU_u1". Inside that file the entry names are the keys below.
     * Renaming any of these strings orphans data already stored on devices.
     */
    private static final String loggedInAsPhotoKey = "PHOTO";
    private static final String loggedInAsDisplayNameKey = "NAME";
    private static final String loggedInAsUsernameKey = "EMAIL";

    private static final String credentialsKey = "CREDENTIALS";
    private static final String unKey = "UN";
    private static final String pwKey = "PW";

    private static final String authTokenKey = "AUTHTOKEN";
    private static final String tokenKey = "TOKEN";
    private static final String iamKey = "IAMKEY";
    private static final String tenantCodeKey = "TENANTCODE";
    /**
     * Used on its own inside each auth token file, and also appended to tenantCatalogKey to form
     * "TENANTSTS".
     */
    private static final String timestampKey = "TS";

    private static final String tenantCatalogKey = "TENANTS";

    private static final String selfContactKey = "SELFCONTACTKEY";

    /**
     * The PROFILE_V2 file holds both profile JSON entries and the self-contact key.
     */
    private static final String profileDataKeyV2 = "PROFILE_V2";
    /**
     * Appended to a contact key to form the name of its legacy entry.
     */
    private static final String legacySuffix = "_LEGACY";

    private static final String communitiesKey = "COMMUNITIES";
    private static final String contactsKey = "CONTACTS";

    private static final String unreadMessageCountKey = "UNREAD";

    /**
     * Stored per profile, so each user is wiped once, separately.
     */
    private static final String hasErasedSimpleCryptoCredentialsKey = "HASERASEDOLDCREDS";

    private static final String menuHeaderKey = "MENU";

    private static final String defaultDiscussionKey = "DEFAULTDISCUSSION";

    private static final String lastViewedOrgKey = "LASTEVIEWEDORG";

    private static final String campaignTrackingReferrerKey = "CAMPAIGNTRACKINGREFERRER";

    private static final String badgeCountKey = "BADGECOUNT";

    private static final String userIsMemberKey = "ISMEMBER";

    private static final String hasSeenQrCodeHelpTextKey = "HASSEENQRCODEHELPTEXT";

    private static final String userSettingsKey = "USERSETTINGS";

    // This key is for storing the tenant code for each widget id. It is not user-specific
    private static final String tenantCodeForWidget = "TENANTCODEFORWIDGET";

    // Name of the preferences file holding non-user-specific session state
    // such as the last viewed org and the install referrer
    private static final String sessionStateKey = "SESSIONSTATE";

    /**
     * All members are static, so the class is never instantiated.
     */
    private PreferencesManager() {
        // hidden constructor
    }

    /**
     * Clears the cached data that the app has stored regarding the given userprofileIdentifier:
     * credentials, user profiles, subscribed communities, contacts, unread count and menu header data.
     * @param context The context to use when retrieving the preference.
     * @param userprofileIdentifier The identifier of the user whose data should be cleared.
     */
    public static void clearCachedData(Context context, String userprofileIdentifier) {
        // Auth tokens, membership, badge counts, the QR help flag, the default discussion and the
        // erased-credentials flag are left alone here. clearMenuHeaderData runs last and has no
        // try, so an exception there reaches the caller only after the other clears have been
        // applied.
        PreferencesManager.clearCredentials(context, userprofileIdentifier);
        // This also removes the self-contact key, which the default discussion file name is
        // derived from.
        PreferencesManager.clearAllUserProfiles(context, userprofileIdentifier);
        PreferencesManager.clearSubscribedCommunities(context, userprofileIdentifier);
        PreferencesManager.clearContactList(context, userprofileIdentifier + "_v2_");
        PreferencesManager.clearUnreadMessageCount(context, userprofileIdentifier);
        PreferencesManager.clearMenuHeaderData(context, userprofileIdentifier);
    }

    /**
     * Sets the given UserCredentials to be the default for the client app. They
     * will be stored in encrypted form.
     * @param context The context to use when storing the preference.
     * @param userprofileIdentifier The profile indentifier associated with the credentials being stored.
     * @param credentials The UserCredentials object to store.
     */
    public static void setCredentials(Context context, String userprofileIdentifier, UserCredentials credentials) {
        // Invalid credentials are ignored without a log line, and any previously stored pair is
        // kept.
        if (credentials.isValid()) {

            String un = null;
            String pw = null;
            try {
                // Both values are encrypted before either is written. If encrypting the password
                // fails, the old stored pair stays intact rather than being half replaced.
                un = KeyStoreManager.encryptString(context, credentials.username);
                pw = KeyStoreManager.encryptString(context, credentials.password);
            }
            catch (Exception encEx) {
                // Only the message is logged; un or pw stays null and the null check below skips
                // the write.
                Log.w(TAG, "Exception caught while encrypting data in PreferencesManager.setCredentials():" + encEx.getMessage());
            }

            // Do this sanity check to make sure no exception occurred in encrypting the data
            if (un != null && pw != null) {
                try {
                    // Each user gets a separate file: identifier "u1" gives "CREDENTIALS_u1". A
                    // null identifier becomes the literal file "CREDENTIALS_null" through string
                    // concatenation.
                    SharedPreferences prefs = context.getSharedPreferences(credentialsKey + "_" + userprofileIdentifier, Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString(unKey, un);
                    prefsEditor.putString(pwKey, pw);
                    prefsEditor.apply();
                } catch (Exception ex) {
                    Log.w(TAG, "Exception caught in PreferencesManager.setCredentials(): " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Retrieves the stored UserCredentials for the current app session.
     * NOTE: If no credentials are stored in preferences, this call will
     * return empty credentials.
     * @param context The context to use when retrieving the preferences.
     * @param userprofileIdentifier The profile indentification of the user to retrieve
     *                              the credentials for.
     * @return The stored UserCredentials object for this app session.
     */
    public static UserCredentials getCredentials(Context context, String userprofileIdentifier) {
        String un = "";
        String pw = "";
        String encU = "";
        String encP = "";

        // The first call for a profile whose erased flag is unset wipes any stored credentials and
        // returns empty ones, even if setCredentials had already written encrypted values. The
        // wipe is requested before the flag is set, so the flag never records an erase that was
        // not issued. Later calls read and decrypt normally.
        if (!getHasErasedSimpleCryptoCredentials(context,userprofileIdentifier)) {
            // We haven't yet cleared the old, insecurely stored credentials, so do that now.
            Log.d(TAG, "We haven't yet cleared the old credentials for " + userprofileIdentifier + ", so doing that now.");
            clearCredentials(context,userprofileIdentifier);
            // The flag is written even if the clear above failed and only logged its exception.
            setHasErasedSimpleCryptoCredentials(context,userprofileIdentifier,true);
        } else {
            SharedPreferences prefs = context.getSharedPreferences(credentialsKey + "_" + userprofileIdentifier, Context.MODE_PRIVATE);

            encU = prefs.getString(unKey, "");
            encP = prefs.getString(pwKey, "");

            // Decryption runs only when both entries are present. If just one is stored, both are
            // returned empty.
            if (!TextUtils.isEmpty(encU) && !TextUtils.isEmpty(encP)) {
                try {
                    un = KeyStoreManager.decryptString(context, encU);
                    pw = KeyStoreManager.decryptString(context, encP);
                } catch (Exception decEx) {
                    // Both values are reset, so a failure on the password never returns a
                    // decrypted username paired with an empty password.
                    un = "";
                    pw = "";
                    Log.w(TAG, "Exception caught while decrypting data in PreferencesManager.getCredentials(): " + decEx.getMessage());
                }
            }
        }

        // Empty strings mean "nothing usable stored". The first-run wipe, missing entries and
        // decryption failures all give this same result.
        return new UserCredentials(un, pw);
    }

    /**
     * Clears the currently stored UserCredentials object.
     * @param context The context to use when retrieving the preferences.
     * @param userprofileIdentifier The profile identifier of the user whose credentials are
     *                              being removed.
     */
    public static void clearCredentials(Context context, String userprofileIdentifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(credentialsKey + "_" + userprofileIdentifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.remove(unKey);
            prefsEditor.remove(pwKey);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearCredentials(): " + ex.getMessage());
        }
    }

    /**
     * Adds the most recently retrieved persisted AuthToken to preferences.
     * @param context The context to use when storing preferences.
     * @param audienceIdentifier The standard identifier of the tenant this auth token is for.
     * @param newToken The AuthToken to store.
     */
    public static void setAuthToken(Context context, String audienceIdentifier, AuthToken newToken) {
        if (newToken != null) {
            try {
                String profileIdentifier = audienceIdentifier;
                // Fall back to the token's tenant code when no identifier is given
                if (audienceIdentifier == null || audienceIdentifier.length() == 0) {
                    profileIdentifier = newToken.getTenantCode();
                }
                // The file is named after the token's own tenant code, not after
                // audienceIdentifier, so getAuthToken and clearAuthToken find it only when given
                // that tenant code. With audience "aud1" and tenant code "T9", the entries go to
                // "AUTHTOKEN_T9", and the TENANTCODE entry inside it holds "aud1".
                SharedPreferences prefs = context.getSharedPreferences(authTokenKey + "_" + newToken.getTenantCode(), Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString(tokenKey, newToken.getToken());
                prefsEditor.putString(iamKey, newToken.getIamKey());
                prefsEditor.putString(tenantCodeKey, profileIdentifier);
                // The creation time is stored as epoch milliseconds. If getCreatedOn() returns
                // null, the resulting NullPointerException is caught and nothing is written, so
                // any earlier token in the file stays.
                prefsEditor.putLong(timestampKey, newToken.getCreatedOn().toDate().getTime());
                prefsEditor.apply();
            } catch (Exception ex) {
                Log.w(TAG, "Exception caught in PreferencesManager.setAuthToken(): " + ex.getMessage());
            }
        }
    }

    /**
     * Retrieves the most recently stored persisted AuthToken from preferences.
     * Missing values are returned as empty strings and a zero timestamp.
     * @param context The context to use when retrieving preferences.
     * @param identifier The profile identifier of the user to get the AuthToken for.
     * @return An AuthToken object for this user, or null if reading the preferences failed.
     */
    public static AuthToken getAuthToken(Context context, String identifier) {
        try {
            // The identifier must be the tenant code that setAuthToken used for the file name.
            SharedPreferences prefs = context.getSharedPreferences(authTokenKey + "_" + identifier, Context.MODE_PRIVATE);
            String token = prefs.getString(tokenKey, "");
            // The local variable shadows the iamKey field, so the field must be qualified here to
            // read the right entry name.
            String iamKey = prefs.getString(PreferencesManager.iamKey, "");
            String tenantCode = prefs.getString(tenantCodeKey, "");
            // A missing timestamp reads as 0, giving a DateTime at the Unix epoch in the default
            // time zone.
            DateTime ts = new DateTime(prefs.getLong(timestampKey, 0L));
            // The result is non-null even when nothing is stored, with empty strings and the epoch
            // timestamp. null is returned only when reading throws.
            return new AuthToken(token, iamKey, tenantCode, ts);
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getAuthToken(): " + ex.getMessage());
            return null;
        }
    }

    /**
     * Clears the currently stored AuthToken from preferences.
     * @param context The context to use when storing the preferences.
     * @param identifier The profile identifier of the user whose authtoken is to be removed.
     */
    public static void clearAuthToken(Context context, String identifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(authTokenKey + "_" + identifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // The same four entries that setAuthToken writes are removed, leaving an empty file
            // behind.
            prefsEditor.remove(tokenKey);
            prefsEditor.remove(iamKey);
            prefsEditor.remove(tenantCodeKey);
            prefsEditor.remove(timestampKey);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearAuthToken(): " + ex.getMessage());
        }
    }

    /**
     * Stores the given raw JSON string of the most recently downloaded
     * tenant catalog, along with the time it was stored.
     * @param context The context to use when storing the preferences.
     * @param tenantCatalog The raw JSON string of the tenant catalog.
     */
    public static void setTenantCatalog(Context context, String tenantCatalog) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(tenantCatalogKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(tenantCatalogKey, tenantCatalog);
            // The storage time is written to the same file under "TENANTSTS" (tenantCatalogKey
            // followed by timestampKey).
            prefsEditor.putLong(tenantCatalogKey + timestampKey, DateTime.now().getMillis());
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setTenantCatalog(): " + ex.getMessage());
        }
    }

    /**
     * Returns the most recent tenant catalog json string stored in preferences.
     * If none is available, this will return an empty string.
     * @param context The context to use when retrieving the preferences.
     * @return The json representation of the tenant catalog object, or empty if none is stored.
     */
    public static String getTenantCatalog(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(tenantCatalogKey, Context.MODE_PRIVATE);
            return prefs.getString(tenantCatalogKey, "");
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getTenantCatalog(): " + ex.getMessage());
            return "";
        }
    }

    /**
     * Clears the stored tenant catalog.
     * @param context The context to use when storing the preferences.
     */
    public static void clearTenantCatalog(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(tenantCatalogKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // Only the catalog string is removed; the "TENANTSTS" entry stays in the file.
            prefsEditor.remove(tenantCatalogKey);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearTenantCatalog(): " + ex.getMessage());
        }
    }

    /**
     * Stores the provided self-contact key.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile indentifier of the user for this contact.
     * @param selfContactKey The key of the logged in user's self-contact.
     */
    public static void setSelfContactKey(Context context, String profileIdentifier, String selfContactKey) {
        try {
            // The self-contact key shares the PROFILE_V2 file with the profile JSON entries.
            // Contact keys passed to setUserProfile must therefore never equal "SELFCONTACTKEY",
            // or the two would overwrite each other.
            SharedPreferences prefs = context.getSharedPreferences(profileDataKeyV2 + "_" + profileIdentifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // The parameter shadows the field of the same name, so the field is qualified to use
            // it as the entry name.
            prefsEditor.putString(PreferencesManager.selfContactKey, selfContactKey);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setSelfContactKey(): " + ex.getMessage());
        }
    }

    /**
     * Returns the currently stored self-contact key.
     * @param context The context to use when retrieving the preferences.
     * @param profileIdentifier The profile indentifer of the user for this key.
     * @return The logged in user's self contact key.
     */
    public static String getSelfContactKey(Context context, String profileIdentifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(profileDataKeyV2 + "_" + profileIdentifier, Context.MODE_PRIVATE);
            return prefs.getString(selfContactKey, "");
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getSelfContactKey: " + ex.getMessage());
            return "";
        }
    }

    /**
     * Stores the given user profile data in preferences.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier for this user profile.
     * @param contactKey The base key for this person's contact, without version.
     * @param isLegacy The boolean of the version; true for LEGACY version of the contact, false for NEW version.
     * @param userProfileJson The json representation of the contact item.
     */
    public static void setUserProfile(Context context, String profileIdentifier, String contactKey, boolean isLegacy, String userProfileJson) {
        // A null JSON value is ignored, so this method can never erase an entry; clearUserProfile
        // does that.
        if (userProfileJson != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(profileDataKeyV2 + "_" + profileIdentifier, Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (isLegacy) {
                    // The legacy version lives under the key plus "_LEGACY": contact "abc" is
                    // stored as "abc_LEGACY". Both versions can exist side by side.
                    prefsEditor.putString(contactKey + legacySuffix, userProfileJson);
                } else {
                    prefsEditor.putString(contactKey, userProfileJson);
                }
                prefsEditor.apply();
            } catch (Exception ex) {
                Log.w(TAG, "Exception caught in PreferencesManager.setUserProfile(): " + ex.getMessage());
            }
        }
    }

    /**
     * Retrieves the requested user profile contact item from preferences.
     * If none is stored locally, this will return an empty string.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user for this user profile.
     * @param contactKey The key of the user profile requested, without the LEGACY/NEW version suffix.
     * @param isLegacy The boolean of the version; true for LEGACY version of the contact, false for NEW version.
     * @return The json representation of the contact, or empty if not found locally in preferences.
     */
    public static String getUserProfile(Context context, String profileIdentifier, String contactKey, boolean isLegacy) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(profileDataKeyV2 + "_" + profileIdentifier, Context.MODE_PRIVATE);
            if (isLegacy) {
                return prefs.getString(contactKey + legacySuffix, "");
            } else {
                return prefs.getString(contactKey, "");
            }
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getUserProfile(): " + ex.getMessage());
            return "";
        }
    }

    /**
     * Clears the stored json representation of the requested user profile item
     * from local client preferences.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the requested user for this user profile.
     * @param contactKey The key of the user profile requested, without the LEGACY/NEW version suffix
     * @param isLegacy The boolean of the version; true for LEGACY version of the contact, false for NEW version.
     */
    public static void clearUserProfile(Context context, String profileIdentifier, String contactKey, boolean isLegacy) {
        // Unlike most methods here, this has no try/catch, so any exception reaches the caller.
        SharedPreferences prefs = context.getSharedPreferences(profileDataKeyV2 + "_" + profileIdentifier, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (isLegacy) {
            prefsEditor.remove(contactKey + legacySuffix);
        } else {
            prefsEditor.remove(contactKey);
        }
        prefsEditor.apply();
    }

    /**
     * Clears out all persisted data related to user profiles that is
     * currently stored in preferences.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user to clear persisted data for.
     */
    public static void clearAllUserProfiles(Context context, String profileIdentifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(profileDataKeyV2 + "_" + profileIdentifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // clear() empties the whole PROFILE_V2 file. That file also holds the self-contact
            // key, so this removes it along with every legacy and current profile entry.
            prefsEditor.clear();
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearAllUserProfiles(): " + ex.getMessage());
        }
    }

    /**
     * Stores the given JSON representation of a list of communities the current
     * user is subscribed to.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user to store this list for.
     * @param communitiesJson The json representation of the list of subscribed communities.
     */
    public static void setSubscribedCommunities(Context context, String profileIdentifier, String communitiesJson) {
        // A null list is ignored and any stored list is kept; clearSubscribedCommunities removes
        // it.
        if (communitiesJson != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(communitiesKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString(communitiesKey, communitiesJson);
                prefsEditor.apply();
            } catch (Exception ex) {
                Log.w(TAG, "Exception caught in PreferencesManager.setSubscribedCommunities(): " + ex.getMessage());
            }
        }
    }

    /**
     * Returns the JSON representation of a list of communities the current user
     * is subscribed to. If the list is not currently persisted, this will
     * return an empty string.
     * @param context The context to use when retrieving the preferences.
     * @param profileIdentifier The profile identifier of the user to get the subscribed communities for.
     * @return The json representation of the list of subscribed communities.
     */
    public static String getSubscribedCommunities(Context context, String profileIdentifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(communitiesKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            return prefs.getString(communitiesKey, "");
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getSubscribedCommunities(): " + ex.getMessage());
            return "";
        }
    }

    /**
     * Clears the currently stored list of communities the current user is
     * subscribed to.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user to clear the subscribed communities for.
     */
    public static void clearSubscribedCommunities(Context context, String profileIdentifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(communitiesKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.remove(communitiesKey);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearSubscribedCommunities(): " + ex.getMessage());
        }
    }

    /**
     * Stores the given JSON representation of the current user's contact list.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user to store this list for.
     * @param contactsJson The json representation of the list of contacts.
     */
    public static void setContactList(Context context, String profileIdentifier, String contactsJson) {
        // A null list is ignored and any stored list is kept; clearContactList removes it.
        if (contactsJson != null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(contactsKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString(contactsKey, contactsJson);
                prefsEditor.apply();
            } catch (Exception ex) {
                Log.w(TAG, "Exception caught in PreferencesManager.setContactList(): " + ex.getMessage());
            }
        }
    }

    /**
     * Returns the JSON representation of the current user's contact list.
     * If the list is not currently persisted, this will return an empty string.
     * @param context The context to use when retrieving the preferences.
     * @param profileIdentifier The profile identifier of the user to get the contacts for.
     * @return The json representation of the list of contacts.
     */
    public static String getContactList(Context context, String profileIdentifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(contactsKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            return prefs.getString(contactsKey, "");
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getContactList(): " + ex.getMessage());
            return "";
        }
    }

    /**
     * Clears the currently stored contact list.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user to clear the contact list for.
     */
    public static void clearContactList(Context context, String profileIdentifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(contactsKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.remove(contactsKey);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearContactList(): " + ex.getMessage());
        }
    }

    /**
     * Persists the number of unread messages the current user has, and
     * updates the badge count of the matching dashboard widget item, if any.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user to store the unread message count for.
     * @param unreadMessages The number of unread messages to be stored in preferences.
     */
    public static void setUnreadMessageCount(Context context, String profileIdentifier, int unreadMessages) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(unreadMessageCountKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt(unreadMessageCountKey, unreadMessages);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setUnreadMessageCount(): " + ex.getMessage());
        }
        // Keep the dashboard widget item's badge in sync with the stored count
        DashboardWidgetItemDao itemDao = ApplicationManager.getInstance().getUserDataDb().dashboardWidgetItemDao();
        // The item is looked up by profile identifier and the fixed value 1; only that one item's
        // badge changes.
        DashboardWidgetItem item = itemDao.getItem(profileIdentifier, 1);
        if(item!=null) {
            item.badgeCount = unreadMessages;
            // The changed item is written back with insert. When getItem finds no item, nothing is
            // written.
            itemDao.insert(item);
        }
    }

    /**
     * Returns the stored number of unread messages for the user.
     * @param context The context to use when retrieving the preferences.
     * @param profileIdentifier The profile identifier of the user to get the unread message count for.
     * @return The stored number of unread messages, or 0 if none is stored.
     */
    public static int getUnreadMessageCount(Context context, String profileIdentifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(unreadMessageCountKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            // A missing entry gives 0. If a non-int value were stored under this name, getInt
            // would throw ClassCastException, which is caught here and also gives 0.
            return prefs.getInt(unreadMessageCountKey, 0);
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getUnreadMessageCount(): " + ex.getMessage());
            return 0;
        }
    }

    /**
     * Clears any persisted number of unread messages the user previously had.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user to clear the unread message count for.
     */
    public static void clearUnreadMessageCount(Context context, String profileIdentifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(unreadMessageCountKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.remove(unreadMessageCountKey);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearUnreadMessageCount(): " + ex.getMessage());
        }
    }

    /**
     * Persists a value indicating whether the user is a member.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user.
     * @param userIsMember Whether or not this user is a member.
     */
    public static void setUserIsMember(Context context, String profileIdentifier, boolean userIsMember) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(userIsMemberKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(userIsMemberKey, userIsMember);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setUserIsMember(): " + ex.getMessage());
        }
    }

    /**
     * Returns a boolean value of whether the user is a member, or false if the setUserIsMember hasn't been used.
     * @param context The context to use when retrieving the preferences.
     * @param profileIdentifier The profile identifier of the user.
     * @return A boolean value of whether or not the user is a member, returns false if no value is currently stored.
     */
    public static boolean getUserIsMember(Context context, String profileIdentifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(userIsMemberKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            // A missing entry and a stored false both return false, so the two cannot be told
            // apart.
            return prefs.getBoolean(userIsMemberKey, false);
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getUserIsMember(): " + ex.getMessage());
            return false;
        }
    }

    /**
     * Clears any persisted value of membership.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user.
     */
    public static void clearUserIsMember(Context context, String profileIdentifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(userIsMemberKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.remove(userIsMemberKey);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearUserIsMember(): " + ex.getMessage());
        }
    }

    /**
     * Persists a boolean value of having seen the QR code help text
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user.
     * @param hasSeenQrCodeHelpText Whether or not this user has seen the QR code help text.
     */
    public static void setHasSeenQrCodeHelpText(Context context, String profileIdentifier, boolean hasSeenQrCodeHelpText) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(hasSeenQrCodeHelpTextKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(hasSeenQrCodeHelpTextKey, hasSeenQrCodeHelpText);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setHasSeenQrCodeHelpText(): " + ex.getMessage());
        }
    }

    /**
     * Returns a boolean value of whether the user has seen the QR code help text, or false if setHasSeenQrCodeHelpText hasn't been used.
     * @param context The context to use when retrieving the preferences.
     * @param profileIdentifier The profile identifier of the user.
     * @return A boolean value of whether or not the user has seen the QR code help text, returns false if no value is currently stored.
     */
    public static boolean getHasSeenQrCodeHelpText(Context context, String profileIdentifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(hasSeenQrCodeHelpTextKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            // A missing entry reads as false, so the help text counts as unseen until the setter
            // stores true.
            return prefs.getBoolean(hasSeenQrCodeHelpTextKey, false);
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getHasSeenQrCodeHelpText(): " + ex.getMessage());
            return false;
        }
    }



    /**
     * Stores a boolean flag to indicate whether or not the app has
     * gone through the process of erasing credentials that were
     * stored in a less-than-secure way on this device.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user to store this flag for.
     * @param erased Whether the old credentials have already been erased from this device.
     */
    public static void setHasErasedSimpleCryptoCredentials(Context context, String profileIdentifier, boolean erased) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(hasErasedSimpleCryptoCredentialsKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // The flag has its own file per profile and is not removed by clearCachedData, so the
            // one-time wipe in getCredentials does not repeat after a logout.
            prefsEditor.putBoolean(hasErasedSimpleCryptoCredentialsKey, erased);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setHasErasedSimpleCryptoCredentials(): " + ex.getMessage());
        }
    }

    /**
     * Returns a boolean flag indicating whether or not the old, insecurely stored
     * UserCredentials have been erased from this device. If no flag is stored yet,
     * this returns false.
     * @param context The context to use when retrieving the preferences.
     * @param profileIdentifier The profile identifier of the user to get this flag for.
     * @return A flag indicating whether or not the old creds have been erased from this device.
     */
    public static boolean getHasErasedSimpleCryptoCredentials(Context context, String profileIdentifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(hasErasedSimpleCryptoCredentialsKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            // Default value here is false so it can be set. If the method hasn't been run before, return false
            return prefs.getBoolean(hasErasedSimpleCryptoCredentialsKey, false);
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getHasErasedSimpleCryptoCredentials(): " + ex.getMessage());
            return false;
        }
    }

    /**
     * Stores the photo key for display in the menu header.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user to store this key for.
     * @param photoKey A key for display in the header.
     */
    public static void setLoggedInAsPhoto(Context context, String profileIdentifier, String photoKey) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(menuHeaderKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(loggedInAsPhotoKey, photoKey);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setLoggedInAsPhoto(): " + ex.getMessage());
        }
    }

    /**
     * Stores the name for display in the menu header.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user to store this name for.
     * @param name A name for display in the header.
     */
    public static void setLoggedInAsDisplayName(Context context, String profileIdentifier, String name) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(menuHeaderKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(loggedInAsDisplayNameKey, name);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setLoggedInAsDisplayName(): " + ex.getMessage());
        }
    }

    /**
     * Returns a string indicating the photo to appear in the header.
     * @param context The context to use when retrieving the preferences.
     * @param profileIdentifier The profile identifier of the user to get this key for.
     * @return Photo key, or empty if none stored.
     */
    public static String getLoggedInAsPhoto(Context context, String profileIdentifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(menuHeaderKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            return prefs.getString(loggedInAsPhotoKey, "");
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getLoggedInAsPhoto(): " + ex.getMessage());
            return "";
        }
    }

    /**
     * Returns a string indicating the name to appear in the header.
     * @param context The context to use when retrieving the preferences.
     * @param profileIdentifier The profile identifier of the user to get this key for.
     * @return Name, or empty if none stored.
     */
    public static String getLoggedInAsDisplayName(Context context, String profileIdentifier) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(menuHeaderKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            return prefs.getString(loggedInAsDisplayNameKey, "");
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getLoggedInAsDisplayName(): " + ex.getMessage());
            return "";
        }
    }

    /**
     * Removes any persisted menu header data from preferences.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user to clear menu header cache for.
     */
    public static void clearMenuHeaderData(Context context, String profileIdentifier) {
        // There is no try/catch here, so an exception propagates, including out of
        // clearCachedData.
        SharedPreferences prefs = context.getSharedPreferences(menuHeaderKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove(PreferencesManager.loggedInAsPhotoKey);
        prefsEditor.remove(PreferencesManager.loggedInAsDisplayNameKey);
        // The username entry is removed together with the photo and the display name.
        prefsEditor.remove(PreferencesManager.loggedInAsUsernameKey);
        prefsEditor.apply();
    }

    /**
     * Returns the locally persisted default discussion key.
     * If none is stored, returns empty.
     * @param context The context to use when retrieving the preferences.
     * @param profileIdentifier The profile identifier of the user to get the default discussion for.
     */
    public static String getDefaultDiscussion(Context context, String profileIdentifier) {
        try {
            // The default discussion is kept in a file named after the self-contact key, not the
            // profile identifier, so setSelfContactKey must run before this is useful. With no
            // self-contact key stored, the name becomes "COMMUNITIES_", and every profile without
            // a key shares that one file. Once clearAllUserProfiles removes the self-contact key,
            // a previously stored default discussion can no longer be reached through these
            // methods.
            SharedPreferences prefs = context.getSharedPreferences(communitiesKey + "_" + PreferencesManager.getSelfContactKey(context, profileIdentifier), Context.MODE_PRIVATE);
            return prefs.getString(defaultDiscussionKey, "");
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getDefaultDiscussion(): " + ex.getMessage());
            return "";
        }
    }

    /**
     * Changes the stored default discussion.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user to set the given key for.
     * @param defaultDiscussionKey The default discussion to remember.
     */
    public static void setDefaultDiscussion(Context context, String profileIdentifier, String defaultDiscussionKey) {
        // A null key is ignored. Nothing is looked up or written, and any stored default stays.
        if (defaultDiscussionKey != null) {
            try {
                // The file name comes from the self-contact key, exactly as in
                // getDefaultDiscussion; the two must build the same name or the stored value is
                // never found.
                SharedPreferences prefs = context.getSharedPreferences(communitiesKey + "_" + PreferencesManager.getSelfContactKey(context, profileIdentifier), Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // The parameter shadows the field, so the qualified name is the entry name and the
                // parameter is the stored value.
                prefsEditor.putString(PreferencesManager.defaultDiscussionKey, defaultDiscussionKey);
                prefsEditor.apply();
            } catch (Exception ex) {
                Log.w(TAG, "Exception caught in PreferencesManager.setDefaultDiscussion(): " + ex.getMessage());
            }
        }
    }

    /**
     * Removes any persisted default discussion data from preferences.
     * @param context The context to use when storing the preferences.
     * @param profileIdentifier The profile identifier of the user to clear the default discussion for.
     */
    public static void clearDefaultDiscussion(Context context, String profileIdentifier) {
        try {
            // Only the entry in the file for the current self-contact key is removed. If that key
            // changed since the value was set, the older file keeps its entry.
            SharedPreferences prefs = context.getSharedPreferences(communitiesKey + "_" + PreferencesManager.getSelfContactKey(context, profileIdentifier), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.remove(defaultDiscussionKey);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearDefaultDiscussion(): " + ex.getMessage());
        }
    }

    /**
     * Returns the last org that the user viewed. If none is stored, returns null.
     * @param context The context to use when retrieving the preferences.
     * @return The last tenant code viewed by the user.
     */
    public static String getLastViewedOrg(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(sessionStateKey, Context.MODE_PRIVATE);
            // The default here is null, unlike the empty string used by most getters in this
            // class, so callers must check for null.
            return prefs.getString(lastViewedOrgKey, null);
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getLastViewedOrg(): " + ex.getMessage());
            return null;
        }
    }

    /**
     * Sets the last org that the user viewed.
     * @param context The context to use when retrieving the preferences.
     * @param tenantCode The tenant code of the last org the user viewed.
     */
    public static void setLastViewedOrg(Context context, String tenantCode) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(sessionStateKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // Passing null to putString removes the entry. The same holds for every string setter
            // here that does not check for null first.
            prefsEditor.putString(lastViewedOrgKey, tenantCode);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setLastViewedOrg(): " + ex.getMessage());
        }
    }

    /**
     * Returns the tenant code associated with this widget id, or null if none is found.
     * @param context The context to use when retrieving the preferences.
     * @param widgetId The id of the widget to return the tenant code for.
     * @return The associated tenant code.
     */
    public static String getTenantCodeForWidget(Context context, int widgetId) {
        try {
            // This file is shared by all users and widgets, and clearCachedData never touches it.
            SharedPreferences prefs = context.getSharedPreferences(tenantCodeForWidget, Context.MODE_PRIVATE);
            return prefs.getString(String.valueOf(widgetId), null);
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getTenantCodeForWidget(): " + ex.getMessage());
            return null;
        }
    }

    /**
     * Stores the tenant code associated with this widget id.
     * @param context The context to use when retrieving the preferences.
     * @param widgetId The id of the widget to store the tenant code for.
     * @param tenantCode The tenant code to store.
     */
    public static void setTenantCodeForWidget(Context context, int widgetId, String tenantCode) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(tenantCodeForWidget, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(String.valueOf(widgetId), tenantCode);
            // commit writes to disk synchronously on the calling thread, unlike apply everywhere
            // else. Its boolean result is ignored, so a failed write is not logged. The entry name
            // is the widget id as text: widget 42 is stored under "42".
            prefsEditor.commit();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setTenantCodeForWidget(): " + ex.getMessage());
        }
    }

    /**
     * Stores the install referrer.
     * @param context The context to use when storing the preferences.
     * @param referrer The raw string of the referrer.
     */
    public static void setInstallReferrer(Context context, String referrer) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(sessionStateKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // The referrer shares the SESSIONSTATE file with the last viewed org. That file is not
            // tied to any profile.
            prefsEditor.putString(campaignTrackingReferrerKey, referrer);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setInstallReferrer(): " + ex.getMessage());
        }
    }

    /**
     * Returns the stored install referrer.
     * @param context The context to use when retrieving the preferences.
     * @return The previously set referrer, or null.
     */
    public static String getInstallReferrer(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(sessionStateKey, Context.MODE_PRIVATE);
            return prefs.getString(campaignTrackingReferrerKey, null);
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getInstallReferrer(): " + ex.getMessage());
            return null;
        }
    }

    /**
     * Clears the stored install referrer.
     * @param context The context to use when retrieving the preferences.
     */
    public static void clearInstallReferrer(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(sessionStateKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // Only the referrer entry is removed; the last viewed org in the same file is kept.
            prefsEditor.remove(campaignTrackingReferrerKey);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearInstallReferrer(): " + ex.getMessage());
        }
    }

    /**
     * Stores the badge counting integer for the provided key.
     * @param context The context to use when retrieving the preferences.
     * @param profileIdentifier The profile identifier of the user for this badge count.
     * @param originKey The origin key, unique among the various sources of notification counting within the app.
     * @param newCount The integer that represent the new counting number.
     */
    public static void setBadgeCount(Context context, String profileIdentifier, String originKey, int newCount) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PreferencesManager.badgeCountKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // All origin counts for one user share a single file, with originKey as the entry
            // name. Two sources using the same origin key would overwrite each other.
            prefsEditor.putInt(originKey, newCount);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.setBadgeCount(): " + ex.getMessage());
        }
    }

    /**
     * Returns the badge counting integer for the provided key.
     * @param context The context to use when retrieving the preferences.
     * @param profileIdentifier The profile identifier of the user for this badge count.
     * @param originKey The origin key, unique among the various sources of notification counting within the app.
     */
    public static int getBadgeCount(Context context, String profileIdentifier, String originKey) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(badgeCountKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            // A missing origin key reads as 0, the same as a stored count of zero.
            return prefs.getInt(originKey,0);
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.getBadgeCount(): " + ex.getMessage());
            return 0;
        }
    }

    /**
     * Clears badge counter.
     * @param context The context to use when retrieving the preferences.
     * @param profileIdentifier The profile identifier of the user for this badge count.
     * @param originKey The origin key, unique among the various sources of notification counting within the app.
     */
    public static void clearBadgeCount(Context context, String profileIdentifier, String originKey) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(badgeCountKey + "_" + profileIdentifier, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // Only this origin's entry is removed; counts from other origins in the file remain.
            prefsEditor.remove(originKey);
            prefsEditor.apply();
        }
        catch (Exception ex) {
            Log.w(TAG, "Exception caught in PreferencesManager.clearBadgeCount(): " + ex.getMessage());
        }
    }

}
