/*
 * Client-side layer over the member platform's web services, reached through one shared instance.
 * Most public calls hand off to a private ...FromAPI or ...InAPI method that builds the URL
 * through getHlApiUrl and any JSON body. doAPIRequest, doHttpPost or doHttpGet then performs the
 * HTTP exchange and returns the raw reply text inside a NetworkResponse. The public call parses
 * that text into model objects, or checks for a [true] reply, and turns failures into the server's
 * message or a localized error string. The tenant catalog, user profiles and contact lists are
 * cached in the instance fields and mirrored through PreferencesManager, keyed by tenant code.
 * Every network call blocks the calling thread until the exchange finishes.
 */
package net.rd.android.membercentric.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;
import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.Callback;
import com.pkmmte.pkrss.PkRSS;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Announcement;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.BlogComment;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.BlogRelatedLink;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.CommunityInvitation;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.DiscussionThread;
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.InboxMessage;
import net.rd.android.membercentric.model.Library;
import net.rd.android.membercentric.model.LibraryComment;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.LibraryFile;
import net.rd.android.membercentric.model.LibraryRelatedLink;
import net.rd.android.membercentric.model.MentionContact;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;
import net.rd.android.membercentric.model.Tweet;
import net.rd.android.membercentric.model.VolunteerOpportunity;
import net.rd.android.membercentric.parser.CommunitiesParser;
import net.rd.android.membercentric.parser.JsonParsers;
import net.rd.android.membercentric.util.GCMIntentService;
import net.rd.android.membercentric.util.Tools;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Common network request wrappers to simplify access to network calls.
 */
public class NetworkManager {

    // Debugging
    private static final String 			TAG =                       "NetworkManager";

    // API URLs
    private static final String	            API_ROOT =                  "https://mcloud-gw-torino.resultsdirect.com";

    // Self user profile key constant
    private static final String	            PROFILE_SELF =              "SELF";

    // Misc constants
    private static final int 		        TIMESTAMP_LENGTH =          21;

    // The singleton instance of the NetworkManager class
    private static final NetworkManager     instance =                  new NetworkManager();

    //================================================================================
    // Properties
    //================================================================================

    // In-memory caches
    private String                          c_tenantCatalog =           "";
    /**
     * Hashtable synchronizes each single call. It throws NullPointerException for null keys and
     * null values.
     *
     * These caches are keyed by tenant code followed by a "_v2_" suffix, and
     * clearAllCachedData(String) removes every entry under that prefix.
     *
     * Hashtable synchronizes each call, and it rejects null keys and values, which is why the
     * setters turn null values into "".
     */
    private Hashtable<String, String>       c_userProfiles =            new Hashtable<>();
    /**
     * Holds the raw contact-list JSON text per tenant, stored under the tenant code followed by
     * "_v2_". getContacts reads it before it goes to the network, setCachedContactList fills it,
     * and clearAllCachedData(String) and clearCachedContactList remove one tenant's entry. A
     * stored empty string is treated by getContacts as a cache miss, so it never stops a refetch.
     */
    private Hashtable<String, String>       c_contactList =             new Hashtable<>();

    // Our datetime regex and matcher
    /**
     * The pattern is compiled once and kept through this matcher. Each date check takes a fresh
     * matcher from that pattern, so no state is shared between calls.
     */
    private Matcher                         dateTimeEndsWithMillisecondsMatcher =
                                                Pattern.compile("(\\.)(\\d)+Z$").matcher("");


    /**
     * Singleton constructor
     */
    private NetworkManager() {

    }

    /**
     * Returns a singleton instance to the NetworkManager class
     * @return A singleton instance to the NetworkManager class
     */
    public static NetworkManager getInstance() {

        // The instance is built once in the static field initializer, so every caller shares the
        // same caches and no lazy creation or locking is needed here. Class initialization by the
        // JVM already makes that first construction happen exactly once.
        return NetworkManager.instance;

    }

    /************************************************************************************************************
    * Public profile API calls
    ************************************************************************************************************/

    /**
     * The tenant catalog is a list of all the communities the mobile user has access to. Useful for getting a list of the orgs
     * the current user has access to, rather than hardcoding them. Use tenantCode == null to get all orgs the user can
     * access, but pass in a tenantCode to just return data for a single org.
     * @param context The current context
     * @param useCache Whether to use the cached copy
     * @return A NetworkResponse object with all of the parsed data: a list of Organization objects (or null if the call failed)
     */
    @NonNull
    public NetworkResponse getTenantCatalog(Context context, boolean useCache, @Nullable String tenantCode) {

        // Stays null until a usable catalog text is found. Every later branch tests for null, so
        // an empty or rejected cache value must be turned back into null here rather than left as
        // "", otherwise the network step would be skipped.
        String tenant_catalog = null; // Hold the raw tenant catalog data: either from cache or from network

        // Try to read from cache if allowed
        if (useCache) {

            Log.v(TAG, "Trying to load tenant catalog from cache");
            // getCachedTenantCatalog returns the in-memory field when it is non-empty and
            // otherwise the copy kept by PreferencesManager, so this also works right after the
            // process has restarted.
            tenant_catalog = this.getCachedTenantCatalog(context);

            // The cached copy is kept only when it is non-empty and its text contains "hlIAMKey".
            // This is a plain substring search, not a parse, so the check is cheap but says
            // nothing about whether the rest of the JSON is well formed; the parse further down
            // decides that.
            if (tenant_catalog == null || tenant_catalog.length() <= 0 // Make sure we have data in the cache
                    || !tenant_catalog.contains("hlIAMKey")) // If the cached data doesn't contain the key we're looking for, invalidate it
                tenant_catalog = null;

        }

        // Reached both when caching is off and when caching was allowed but the cached copy was
        // rejected by the check above, so a useCache call can still trigger a network request.
        if (tenant_catalog == null) { // Cache invalid or disabled, so read from network

            Log.v(TAG, "Requesting tenant catalog from API");
            // A non-empty tenantCode restricts the request to that tenant's branded record; null
            // or "" asks for the full catalog. The two replies have different shapes, which the
            // parse step below accounts for.
            NetworkResponse response = this.getTenantCatalogFromAPI(context, tenantCode);

            // Only a successful transport result is cached; a failure falls through to the
            // optional fallback in the else branch.
            if (response.success) {

                // Save the response to the cache so we don't have to keep asking the network for it
                try {

                    // The raw reply text is what gets cached, not the parsed list, so later cache
                    // hits go through the same parse path. If data is not a String the cast
                    // throws, tenant_catalog stays null, and the method ends with
                    // ErrorUnableToLoad.
                    tenant_catalog = (String)response.data;
                    // Writes both the memory field and the stored preference, so a later useCache
                    // call or a fresh process can reuse this reply without a network round trip.
                    this.setCachedTenantCatalog(context, tenant_catalog);
                    Log.v(TAG, "Tenant catalog update from API complete");

                } catch (Exception e) {

                    Log.w(TAG, "Error trying to serialize tenant catalog JSON: " + e.getMessage());
                    // A null exception message gives no hint in the log, so the stack trace is
                    // printed instead; the same pattern recurs throughout this class.
                    if (e.getMessage() == null) { e.printStackTrace(); }

                }

            } else {

                // If this is the only way we're going to get information, we need a fallback if the
                // network request fails.
                if (!useCache) { // We're going to be lenient and accept a cached copy anyway as a fallback.
                    // Only when the caller asked to bypass the cache: with useCache true the cache
                    // was already tried and rejected above, so reading it again would return the
                    // same unusable value.
                    Log.v(TAG, "Trying to load tenant catalog from cache as a fallback");
                    // Unlike the first cache read, this fallback does not require the "hlIAMKey"
                    // text, so any non-empty stored catalog is accepted when the network has
                    // failed.
                    tenant_catalog = this.getCachedTenantCatalog(context);

                    // An empty stored value counts as nothing, so the method still reports
                    // ErrorUnableToLoad instead of trying to parse "".
                    if (tenant_catalog == null || tenant_catalog.length() <= 0) // If we still don't have data, if there was an error anyway we aren't going to get anywhere further down so just reset to null
                        tenant_catalog = null;

                }

            }

        }

        // If we don't have data by this point, return an error
        if (tenant_catalog == null || tenant_catalog.length() <= 0)
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

        // Prepare a data response
        ArrayList<Organization> orgList = new ArrayList<>();

        // Parse JSON data
        JSONArray data = null;

        // Parse errors are caught below and set data to null, which ends the method with
        // ErrorUnableToLoad rather than a success with an empty list.
        try {

            // With a tenant code the text is expected to be one tenant object, so it is wrapped
            // into a one-element array; JsonParsers.parseTenantCatalog then receives the same
            // array shape in both branches.
            if (tenantCode != null && tenantCode.length() > 0) { // We asked for a single org, so only pull that back

                // Create an empty array object so we always have an array to return, even if no data is present
                data = new JSONArray();
                // new JSONObject throws JSONException when the text is an array or not JSON at
                // all, which the catch below turns into a null result.
                JSONObject orgObj = new JSONObject(tenant_catalog);
                data.put(orgObj);

            } else { // Access to all orgs for this user was requested

                // The full catalog is an object whose "tenants" member holds the array;
                // getJSONArray throws when that member is missing or is not an array, which also
                // ends in ErrorUnableToLoad.
                JSONObject json = new JSONObject(tenant_catalog);
                data = json.getJSONArray("tenants");

            }

        } catch (JSONException e) {

            Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
            if (e.getMessage() == null) { e.printStackTrace(); }
            data = null;

        }

        // A non-null array means the text parsed; an empty array is still a success, just with no
        // organizations.
        if (data != null) { // Valid data response from API call

            if (data.length() > 0) { // If there is nothing in the response, no organizations are available, so return an empty list!

                // The parsed list is handed to ApplicationManager so the rest of the app sees the
                // new org list before this call returns.
                List<Organization> orgs = JsonParsers.parseTenantCatalog(context, data); // Parse JSON

                // Set the list on the application manager
                ApplicationManager.getInstance().setOrgList(orgs);

                // If we have the currently-selected org, make sure we grab the updated organization object and set that as our selected org
                // We do it here because this is where we can easily get an updated copy of the cached tenant catalog.
                Organization selectedOrg = ApplicationManager.getInstance().getSelectedOrg();

                // The selected org is refreshed by matching tenant codes case-insensitively
                // against the new list. A selection with no tenant code is left untouched, and
                // when no org in the new list matches, the old selected object is kept.
                if (selectedOrg != null && !TextUtils.isEmpty(selectedOrg.getTenantCode())) {

                    for (Organization org : orgs) {

                        // org.getTenantCode() is called on each parsed org, so the parser is
                        // expected to give every Organization a non-null tenant code.
                        if (org.getTenantCode().equalsIgnoreCase(selectedOrg.getTenantCode())) {

                            ApplicationManager.getInstance().setSelectedOrg(org);
                            // Tenant codes are treated as unique: only the first match replaces
                            // the selection.
                            break;

                        }

                    }

                }

                // Return the final object with all parsed data
                return new NetworkResponse(true, null, orgs);

            } else { // No data response from API call

                // Return an empty list object since it's a successful call that just returned no results
                return new NetworkResponse(true, null, orgList);

            }

        } else { // Null data response from API call, probably no response was received, which is a more permanent error

            // No parsed array at all, so the caller gets the generic load error rather than an
            // empty list.
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

        }

    }

    /**
     * The user profile holds data about the user contact record, which is returned in a JSON format.
     * @param context The current context
     * @param profileKey The profile key of the user to retrieve. This can be the current logged in user or another user. If null or an empty string, defaults to the current logged in user.
     * @param fullProfile If set to true, we get the full detailed for the profile key.
     *                    Setting to false gets a shallow profile, which does not include block of code for activities, communities, or libraries.
     * @param refreshCache Whether to grab an updated copy of the file cache
     * @return A NetworkResponse object with the profile JSON string (or null if the call failed)
     */
    @NonNull
    public NetworkResponse getUserProfileJson(Context context, String tenantCode, String profileKey, boolean fullProfile, boolean refreshCache) {

        // Response from the network request
        NetworkResponse freshDataResponse;

        // If we don't have a profile key, set it to "SELF" which will indicate the current logged in user (we use both terms depending on the context)
        String profile_key = profileKey;
        // Both null and "" map to PROFILE_SELF, so the cache entry and the API call for the
        // signed-in user share one key whichever way it was asked for.
        if (profile_key == null || profile_key.length() == 0) // No profile key was set, so we're using the self profile
            profile_key = PROFILE_SELF;

        // refreshCache true skips this block entirely, so the network is always queried and the
        // cache overwritten on success.
        if (!refreshCache) { // Try to read from cache

            Log.v(TAG, "Trying to load user profile v2 JSON from cache");
            // fullProfile is passed in the isLegacy position of the cache helpers, so true reads
            // the "_v2_LEGACY_" entry and false the "_v2_" entry; full and shallow profiles for
            // one key are therefore stored side by side.
            String cached_data = this.getCachedUserProfile(context, tenantCode, profile_key, fullProfile);
            // getContacts stores each contact wrapped as {"contacts":[...]} under the same profile
            // key. Such an entry holds only list data, so it is ignored here and a real profile is
            // fetched instead. An empty cached string is also treated as a miss.
            if (cached_data != null && cached_data.length() > 0
                    && !cached_data.startsWith("{\"contacts\":")) { // Make sure this isn't just a contact list entry
                Log.v(TAG, "Found cached data!");
                // Returns the cached text as is; callers parse the profile JSON themselves.
                return new NetworkResponse(true, null, cached_data);
            }

        } // If we aren't using cache, or it failed, pull from the network

        Log.v(TAG, "Getting user profile v2 JSON from API");

        // SELF uses the who-am-I endpoint, which takes no key and relies on the tenant's token;
        // any other key goes to the contact lookup, where fullProfile picks the legacyContactKey
        // or contactKey query parameter.
        if (profile_key.equals(PROFILE_SELF)) {

            freshDataResponse = this.getSelfProfileFromAPI(context, tenantCode);

        } else {

            freshDataResponse = this.getUserProfileFromAPI(context, tenantCode, profile_key, fullProfile);

        }

        if (freshDataResponse.success) { // Update was successful. Update the cache, and pass back the json object up the chain.

            // Save the response to the cache so we don't have to keep asking the network for it
            try {

                String json = (String)freshDataResponse.data;
                // Cached under the same key and flag used for the lookup above, so the next
                // non-refresh call for this profile is answered from memory.
                this.setCachedUserProfile(context, tenantCode, profile_key, fullProfile, json);

            } catch (Exception e) {
                // A failure here (for example data not being a String) only skips caching; the
                // response is still returned below.
                Log.w(TAG, "Error trying to serialize user profile v2 JSON: " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }
            }

            // Success data is the raw JSON text, the same shape a cache hit returns.
            return new NetworkResponse(true, null, freshDataResponse.data);

        } else { // Error grabbing update. Pass back any response message we have.

            // Pass along the lower layer's message when there is one, such as the session-expired
            // or invalid-credentials text; otherwise fall back to the generic load error.
            if (freshDataResponse.message != null) {
                return new NetworkResponse(false, freshDataResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }

        }

    }

    /**
     * Returns a list of groups the current logged in user is a member of.
     * @param context The current context
     * @return A NetworkResponse object with all of the parsed data: a list of Group objects (or null if the call failed)
     */
    @NonNull
    public NetworkResponse getMyCommunities(Context context, String tenantCode) {

        // "mine" selects the GetMyCommunities endpoint in getCommunitiesFromAPI. Unlike most calls
        // here the success data is already a List<Community> built by CommunitiesParser, not raw
        // text.
        return this.getCommunitiesFromAPI(context, tenantCode, "mine");

    }

    /**
     * Returns a list of all groups the mobile user can view.
     * @param context The current context
     * @return A NetworkResponse object with all of the parsed data: a list of Group objects (or null if the call failed)
     */
    @NonNull
    public NetworkResponse getViewableCommunities(Context context, String tenantCode) {

        // A null list name keeps the default GetViewableCommunities endpoint.
        return this.getCommunitiesFromAPI(context, tenantCode, null);

    }

    /**
     * Returns a list of all groups the mobile user can join.
     * @param context The current context
     * @return A NetworkResponse object with all of the parsed data: a list of Group objects (or null if the call failed)
     */
    @NonNull
    public NetworkResponse getJoinableCommunities(Context context, String tenantCode) {

        // "canJoin" selects GetCommunitiesICanJoin; any name other than "mine" or "canJoin" would
        // also fall back to the viewable list.
        return this.getCommunitiesFromAPI(context, tenantCode, "canJoin");

    }

    /**
     * Returns the paged list of community members
     * @param context The current context
     * @param communityKey The key for the community from which we want a list of members
     * @param startRecord The first record we want, 1-based
     * @param endRecord The last record we want, inclusive
     * @return A NetworkResponse object with all of the parsed data: a list of Person objects (or null if the call failed)
     */
    @NonNull
    public NetworkResponse getCommunityMembers(Context context, String tenantCode, String communityKey, int startRecord, int endRecord) {

        // The range travels in the POST body as StartRecord and EndRecord; for example 1 and 20
        // asks the server for the first twenty members.
        NetworkResponse networkResponse = this.getCommunityMembersFromAPI(context, tenantCode, communityKey, startRecord, endRecord);

        if (networkResponse.success) {

            ArrayList<Person> members = new ArrayList<>();

            // Parse JSON data
            String data = "";
            // The empty catch leaves data as "" when the cast fails; new JSONArray("") then throws
            // and the method reports ErrorUnableToLoad.
            try {
                data = (String)networkResponse.data;
            } catch (Exception e) { }

            JSONArray json = null;

            try {

                // The member endpoint answers with a top-level JSON array; an object reply or an
                // empty body fails here.
                json = new JSONArray(data);

            } catch (JSONException e) {

                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }

            }

            if (json != null) {

                if (json.length() > 0) {

                    for (int i = 0; i < json.length(); i++) {

                        try {

                            JSONObject jsonObject = json.getJSONObject(i);

                            // optString returns "" for missing keys, so absent names reach Person
                            // as empty strings, never null.
                            String personKey = jsonObject.optString("ContactKey");
                            String firstName = jsonObject.optString("FirstName");
                            String lastName = jsonObject.optString("LastName");
                            String displayName = jsonObject.optString("DisplayName");
                            String imageUrl;
                            boolean isCompany;

                            // The large picture is preferred; PictureUrl is used when
                            // LargePictureUrl is missing or an empty string.
                            if (!jsonObject.has("LargePictureUrl")
                                    || jsonObject.opt("LargePictureUrl") == null
                                    || jsonObject.optString("LargePictureUrl").length() <= 0 ) {
                                imageUrl = jsonObject.optString("PictureUrl");
                            } else {
                                imageUrl = jsonObject.optString("LargePictureUrl");
                            }

                            // IsCompany defaults to false when missing or empty; otherwise
                            // optBoolean accepts a JSON boolean or the text "true"/"false" in any
                            // case.
                            if (!jsonObject.has("IsCompany")
                                    || jsonObject.opt("IsCompany") == null
                                    || jsonObject.optString("IsCompany").length() <= 0 ) {
                                isCompany = false;
                            } else {
                                isCompany = jsonObject.optBoolean("IsCompany");
                            }

                            // Arguments follow the same order as in getContacts: key, first name,
                            // last name, display name, image URL, organization (null here) and the
                            // company flag.
                            Person person = new Person(personKey, firstName, lastName, displayName, imageUrl, null, isCompany);

                            members.add(person);

                        } catch (JSONException e) {

                            // getJSONObject throws for an element that is not an object. That
                            // element is logged and skipped and the rest of the page is still
                            // returned, so the list can be shorter than the requested range or empty.
                            Log.w(TAG, "Error parsing JSON: " + e.getMessage());

                        }

                    }

                    // Elements that failed to parse were only skipped, so this success can carry
                    // fewer members than the requested range.
                    return new NetworkResponse(true, null, members);

                } else { // Server returned a response but the response didn't contain any data. Return a success with no data.

                    // An empty array is still a success; the caller gets an empty list and can
                    // tell it apart from a failure by success alone.
                    return new NetworkResponse(true, null, members);

                }

            } else { // JSON data failed to parse, so return a not success

                // The reply was not an array, so there is nothing to show; the generic load error
                // is returned instead of an empty list.
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

            }

        } else { // Error loading community member list

            // The lower layer's message (for example ErrorSessionExpired from doAPIRequest) is
            // preferred over the generic text.
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }

        }

    }

    /************************************************************************************************************
    * Community, Library calls
    ************************************************************************************************************/


    /**
     * Get a full library document, including description and content
     * @param context The current context
     * @param documentKey The key for the library document
     * @return The library document
     */
    @NonNull
    public NetworkResponse getLibraryDocument(Context context, String tenantCode, String documentKey) {

        // A GET with documentKey in the query string; success data from that call is the raw JSON
        // text of one document.
        NetworkResponse networkResponse = this.getLibraryDocumentFromAPI(context, tenantCode, documentKey);

        if (networkResponse.success) {

            // Parse JSON data
            String data = "";
            try {
                // A failed cast leaves data as "", which then fails the object parse below.
                data = (String)networkResponse.data;
            } catch (Exception e) { }

            JSONObject json = null;

            try {

                // A single document comes back as a JSON object, unlike the list endpoints, which
                // answer with arrays.
                json = new JSONObject(data);

            } catch (JSONException e) {

                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }

            }

            if (json != null) {

                // parseLibraryDocumentJSON returns null only if its own parsing throws; missing
                // fields on their own just become empty values.
                LibraryDocument libraryDocument = this.parseLibraryDocumentJSON(json);

                if (libraryDocument != null) {

                    return new NetworkResponse(true, null, libraryDocument);

                } else { // Data failed parsing, so return not success

                    // This failure carries no message, unlike the other failure paths in this
                    // method.
                    return new NetworkResponse(false);

                }

            } else { // JSON data failed to parse, so return a not success, but pass the message data

                // getLibraryDocumentFromAPI always builds its success result with a null message,
                // so on this path the generic ErrorUnableToLoad text is what is returned.
                if (networkResponse.message != null) {

                    return new NetworkResponse(false, networkResponse.message);

                } else {

                    return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

                }

            }

        } else { // Error loading library document

            if (networkResponse.message != null) {

                return new NetworkResponse(false, networkResponse.message);

            } else {

                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

            }

        }

    }

    /**
     * Get a paged list of library documents
     * @param context The current context
     * @param libraryKey The key for the library
     * @param daysBack How many days back to look
     * @param maxRecords The most documents to return
     * @return The paged list of library documents
     */
    @NonNull
    public NetworkResponse getLibraryDocuments(Context context, String tenantCode, String libraryKey, int daysBack, int maxRecords) {

        // Non-positive daysBack or maxRecords are sent as 9999 by getLibraryDocumentsFromAPI; for
        // example (libraryKey, 0, 25) asks for up to 25 documents from the last 9999 days.
        NetworkResponse networkResponse = this.getLibraryDocumentsFromAPI(context, tenantCode, libraryKey, daysBack, maxRecords);

        if (networkResponse.success) {

            ArrayList<LibraryDocument> libraryDocuments = new ArrayList<>();

            // Parse JSON data
            String data = "";
            try {
                data = (String)networkResponse.data;
            } catch (Exception e) { }

            JSONArray json = null;

            try {

                // The document list endpoint answers with a top-level array; anything else leads
                // to ErrorUnableToLoad.
                json = new JSONArray(data);

            } catch (JSONException e) {

                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }

            }

            if (json != null) {

                if (json.length() > 0) {

                    for (int i = 0; i < json.length(); i++) {

                        try {

                            // getJSONObject throws for a non-object element, which is logged and
                            // skipped. A document whose own parse fails comes back null and is
                            // skipped too, so the list may be shorter than the array.
                            JSONObject jsonObject = json.getJSONObject(i);
                            LibraryDocument libraryDocument = this.parseLibraryDocumentJSON(jsonObject);
                            if (libraryDocument != null) {

                                libraryDocuments.add(libraryDocument);

                            }

                        } catch (JSONException e) {

                            Log.w(TAG, "Error parsing JSON: " + e.getMessage());

                        }

                    }

                    // Success even when every element was skipped; an empty list is returned in
                    // that case.
                    return new NetworkResponse(true, null, libraryDocuments);

                } else { // Server returned a response but the response didn't contain any data. Return a success with no data.

                    return new NetworkResponse(true, null, libraryDocuments);

                }

            } else { // JSON data failed to parse, so return a not success

                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

            }

        } else { // Error loading library documents

            if (networkResponse.message != null) {

                return new NetworkResponse(false, networkResponse.message);

            } else {

                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

            }

        }

    }

    /**
     * Get a paged list of the current user's library documents
     * @param context The current context
     * @param maxRecords The most documents to return
     * @return The paged list of user's library documents
     */
    @NonNull
    public NetworkResponse getMyLibraryDocuments(Context context, String tenantCode, int maxRecords) {

        // maxRecords goes straight into the query string; unlike getLibraryDocuments, zero or
        // negative values are not replaced with 9999.
        NetworkResponse networkResponse = this.getMyLibraryDocumentsFromAPI(context, tenantCode, maxRecords);

        if (networkResponse.success) {

            ArrayList<LibraryDocument> libraryDocuments = new ArrayList<>();

            // Parse JSON data
            String data = "";
            try {
                data = (String)networkResponse.data;
            } catch (Exception e) { }

            JSONArray json = null;

            try {

                // Same array expectation as the other document lists.
                json = new JSONArray(data);

            } catch (JSONException e) {

                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }

            }

            if (json != null) {

                if (json.length() > 0) {

                    for (int i = 0; i < json.length(); i++) {

                        try {

                            JSONObject jsonObject = json.getJSONObject(i);
                            // Shares parseLibraryDocumentJSON with the single-document call, so
                            // list entries and detail views are read by the same rules.
                            LibraryDocument libraryDocument = this.parseLibraryDocumentJSON(jsonObject);
                            if (libraryDocument != null) {

                                libraryDocuments.add(libraryDocument);

                            }

                        } catch (JSONException e) {

                            Log.w(TAG, "Error parsing JSON: " + e.getMessage());

                        }

                    }

                    return new NetworkResponse(true, null, libraryDocuments);

                } else { // Server returned a response but the response didn't contain any data. Return a success with no data.

                    return new NetworkResponse(true, null, libraryDocuments);

                }

            } else { // JSON data failed to parse, so return a not success

                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

            }

        } else { // Error loading the user's library documents

            if (networkResponse.message != null) {

                return new NetworkResponse(false, networkResponse.message);

            } else {

                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

            }

        }

    }

    /**
     * Get the list of the current user's favorite library documents
     * @param context The current context
     * @return The list of user's favorite library documents
     */
    @NonNull
    public NetworkResponse getMyFavoriteLibraryDocuments(Context context, String tenantCode) {

        // The favorites endpoint is a POST carrying an empty {} body and no parameters.
        NetworkResponse networkResponse = this.getMyFavoriteLibraryDocumentsFromAPI(context, tenantCode);

        if (networkResponse.success) {

            ArrayList<LibraryDocument> libraryDocuments = new ArrayList<>();

            // Parse JSON data
            String data = "";
            try {
                data = (String)networkResponse.data;
            } catch (Exception e) { }

            JSONArray json = null;

            try {

                // An unparsable reply gives ErrorUnableToLoad; an empty array gives an empty
                // success.
                json = new JSONArray(data);

            } catch (JSONException e) {

                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }

            }

            if (json != null) {

                if (json.length() > 0) {

                    for (int i = 0; i < json.length(); i++) {

                        try {

                            JSONObject jsonObject = json.getJSONObject(i);
                            // Entries that fail to parse are dropped silently from the favorites
                            // list.
                            LibraryDocument libraryDocument = this.parseLibraryDocumentJSON(jsonObject);
                            if (libraryDocument != null) {

                                libraryDocuments.add(libraryDocument);

                            }

                        } catch (JSONException e) {

                            Log.w(TAG, "Error parsing JSON: " + e.getMessage());

                        }

                    }

                    return new NetworkResponse(true, null, libraryDocuments);

                } else { // Server returned a response but the response didn't contain any data. Return a success with no data.

                    return new NetworkResponse(true, null, libraryDocuments);

                }

            } else { // JSON data failed to parse, so return a not success

                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

            }

        } else { // Error loading the user's favorite library documents

            if (networkResponse.message != null) {

                return new NetworkResponse(false, networkResponse.message);

            } else {

                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

            }

        }

    }

    /**
     * Get list of viewable libraries
     * @param context The current context
     * @return The libraries
     */
    @NonNull
    public NetworkResponse getLibraryList(Context context, String tenantCode) {

        // A GET with no parameters; success data is the raw array of libraries.
        NetworkResponse networkResponse = this.getLibraryListFromAPI(context, tenantCode);

        if (networkResponse.success) {

            ArrayList<Library> libraryList = new ArrayList<>();

            // Parse JSON data
            String data = "";
            try {
                data = (String)networkResponse.data;
            } catch (Exception e) { }

            JSONArray json = null;

            try {

                // A non-array reply leads to ErrorUnableToLoad below.
                json = new JSONArray(data);

            } catch (JSONException e) {

                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }

            }

            if (json != null) {

                if (json.length() > 0) {

                    for (int i = 0; i < json.length(); i++) {

                        // optJSONObject returns null for non-object elements, so those are skipped
                        // without the logged exception the other list parsers produce.
                        JSONObject jsonObject = json.optJSONObject(i);
                        if (jsonObject != null) {

                            String libraryKey = jsonObject.optString("LibraryKey");
                            String libraryName = jsonObject.optString("LibraryName");
                            String libraryDescription = jsonObject.optString("LibraryDescription");
                            String libraryUrl = jsonObject.optString("LibraryUrl");
                            // optInt gives 0 when EntryCount is missing or not a number.
                            int entryCount = jsonObject.optInt("EntryCount");
                            // CanPost defaults to false and CanView to true, so a library that
                            // omits CanView is still listed while one that omits CanPost is
                            // read-only.
                            boolean canPost = jsonObject.optBoolean("CanPost", false);
                            boolean canView = jsonObject.optBoolean("CanView", true);
                            String communityKey = "";
                            String communityName = "";

                            // Community is optional; without it the community key and name stay
                            // "".
                            JSONObject community = jsonObject.optJSONObject("Community");
                            if (community != null) {

                                communityKey = community.optString("CommunityKey");
                                communityName = community.optString("CommunityName");

                            }

                            // Libraries with CanView false are dropped, which is why every Library
                            // built here gets true for its last flag.
                            if (canView) {
                                Library library = new Library(libraryKey, libraryName, libraryDescription, libraryUrl, communityKey, communityName, entryCount, canPost, true);
                                libraryList.add(library);
                            }

                        }

                    }

                    return new NetworkResponse(true, null, libraryList);

                } else { // Server returned a response but the response didn't contain any data. Return a success with no data.

                    return new NetworkResponse(true, null, libraryList);

                }

            } else { // JSON data failed to parse, so return a not success

                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

            }

        } else { // Error loading library list

            if (networkResponse.message != null) {

                return new NetworkResponse(false, networkResponse.message);

            } else {

                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

            }

        }

    }

    /**
     * Adds library document to favorites list
     * @param context The current context
     * @param documentKey The key for the document to add
     */
    @NonNull
    public NetworkResponse addLibraryDocumentToFavorites(Context context, String tenantCode, String documentKey) {

        // The document key goes in the query string of a body-less POST; a null or empty key omits
        // the parameter and the request is still sent.
        NetworkResponse networkResponse = this.addLibraryDocumentToFavoritesInAPI(context, tenantCode, documentKey);

        if (networkResponse.success) {

            // Returned as is, with the raw reply text as data; the body is not checked for a
            // [true] value, so the status code alone decides success.
            return networkResponse;

        } else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                // Write operations fall back to ErrorServiceUnavailable, while the read operations
                // above use ErrorUnableToLoad.
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }

    }

    /**
     * Removes library document from favorites list
     * @param context The current context
     * @param documentKey The key for the document to remove
     */
    @NonNull
    public NetworkResponse removeLibraryDocumentFromFavorites(Context context, String tenantCode, String documentKey) {

        // Sent as an HTTP DELETE with the document key in the query string and no body.
        NetworkResponse networkResponse = this.removeLibraryDocumentFromFavoritesInAPI(context, tenantCode, documentKey);

        if (networkResponse.success) {

            // As with adding, the status code alone decides success.
            return networkResponse;

        } else {

            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }

        }

    }

    /**
     * Add a recommendation for a document
     * @param context The current context
     * @param documentKey The key for the document to recommend
     */
    @NonNull
    public NetworkResponse addLibraryDocumentRecommendation(Context context, String tenantCode, String documentKey) {

        // A body-less POST to the recommend endpoint; the reply body is not inspected.
        NetworkResponse networkResponse = this.addLibraryDocumentRecommendationInAPI(context, tenantCode, documentKey);

        if (networkResponse.success) {

            return networkResponse;

        } else {

            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }

        }

    }

    /**
     * Removes a recommendation for a document
     * @param context The current context
     * @param documentKey The key for the document to unrecommend
     */
    @NonNull
    public NetworkResponse removeLibraryDocumentRecommendation(Context context, String tenantCode, String documentKey) {

        // DELETE counterpart of addLibraryDocumentRecommendation, with the same status-only
        // success test.
        NetworkResponse networkResponse = this.removeLibraryDocumentRecommendationInAPI(context, tenantCode, documentKey);

        if (networkResponse.success) {

            return networkResponse;

        } else {

            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }

        }

    }



    /**
     * Posts the text as CommentBody with the document key in the query, and expects the created
     * comment back as a JSON object. It is parsed with parseLibraryCommentJSON, so on success the
     * caller receives a LibraryComment rather than text.
     */
    @NonNull
    public NetworkResponse createLibraryComment(final Context context, final String tenantCode, final String documentKey, final String commentBody) {
        NetworkResponse response = createLibraryCommentInAPI(context, tenantCode, documentKey, commentBody);
        if(response.success) {
            // If the reply text is missing or not a JSON object, the object parse below throws and
            // the catch reports ErrorServiceUnavailable.
            String responseString = (String)response.data;
            try {
                JSONObject commentObject = new JSONObject(responseString);
                // The parsed comment replaces the raw text as the response data.
                LibraryComment comment = parseLibraryCommentJSON(commentObject);
                if(comment != null) {
                    response = new NetworkResponse(true, null, comment);
                } else {
                    Log.e("NetworkManager", "Add comment request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                // Any exception while reading the reply, including a failed cast, is treated as an
                // unconfirmed write.
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            // Keep the lower layer's message when there is one; otherwise ErrorServiceUnavailable.
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * Same flow as createLibraryComment, but the comment's own key is sent as documentCommentKey
     * and the endpoint updates it in place; the reply must again be the full comment object.
     */
    @NonNull
    public NetworkResponse editLibraryComment(final Context context, final String tenantCode, final String commentKey, final String commentBody) {
        NetworkResponse response = editLibraryCommentInAPI(context, tenantCode, commentKey, commentBody);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONObject commentObject = new JSONObject(responseString);
                // The edited comment comes back in the same shape as a new one, so the same parser
                // is reused.
                LibraryComment comment = parseLibraryCommentJSON(commentObject);
                if(comment != null) {
                    response = new NetworkResponse(true, null, comment);
                } else {
                    Log.e("NetworkManager", "Edit comment request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * A delete counts only when the reply is a JSON array whose first element is true. Anything
     * else, including an empty body, an empty array or [false], becomes ErrorServiceUnavailable.
     */
    @NonNull
    public NetworkResponse deleteLibraryComment(final Context context, final String tenantCode, final String commentKey) {
        NetworkResponse response = deleteLibraryCommentInAPI(context, tenantCode, commentKey);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                // getBoolean(0) throws on an empty array or a non-boolean first element, landing
                // in the catch. When it is true, the original response with its raw text is
                // returned unchanged.
                JSONArray responseArray = new JSONArray(responseString);
                if(!responseArray.getBoolean(0)) {
                    Log.e("NetworkManager", "Delete comment request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * The reply object is read field by field rather than through parseLibraryRelatedLinkJSON, so
     * the returned link has a null contributor key.
     */
    @NonNull
    public NetworkResponse createLibraryRelatedLink(final Context context, final String tenantCode, final String documentKey, final String url) {
        NetworkResponse response = createLibraryRelatedLinkInAPI(context, tenantCode, documentKey, url);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONObject linkObject = new JSONObject(responseString);
                // optString gives "" for missing fields, so any JSON object reply, even {},
                // produces a link and counts as success.
                String linkKey = linkObject.optString("RelatedLinkKey");
                String itemKeyInner = linkObject.optString("ItemKey");
                String linkUrl = linkObject.optString("Url");
                // ItemKey is stored in the position of the document key, matching
                // parseLibraryRelatedLinkJSON.
                LibraryRelatedLink link = new LibraryRelatedLink(linkKey, itemKeyInner, linkUrl, null);
                response = new NetworkResponse(true, null, link);
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * Same [true] check as comment deletion; the link key travels as relatedLinkKey in the query.
     */
    @NonNull
    public NetworkResponse deleteLibraryRelatedLink(final Context context, final String tenantCode, final String linkKey) {
        NetworkResponse response = deleteLibraryRelatedLinkInAPI(context, tenantCode, linkKey);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                // A reply of [true] keeps the original response; [false] or an unreadable reply
                // becomes ErrorServiceUnavailable.
                JSONArray responseArray = new JSONArray(responseString);
                if(!responseArray.getBoolean(0)) {
                    Log.e("NetworkManager", "Delete related link request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * groupingType is passed to the server as given; a maxNum of 0 or less becomes maxRecords=30
     * in getBlogEntriesFromAPI.
     */
    @NonNull
    public NetworkResponse getBlogEntries(final Context context, final String tenantCode, final String groupingType, int maxNum) {
            NetworkResponse response = getBlogEntriesFromAPI(context, tenantCode, groupingType, maxNum);
            if (response.success) {
                ArrayList<BlogEntry> blogEntries = new ArrayList<>();
                String responseString = "";
                try {
                    // The cast is the only step in this try; a failure leaves "" which fails the
                    // array parse below.
                    responseString = (String) response.data;
                } catch (Exception e) {
                    // no need to log
                }

                JSONArray responseArray;
                try {
                    // The blog endpoints answer with a top-level array; an unparsable reply ends
                    // in ErrorUnableToLoad.
                    responseArray = new JSONArray(responseString);
                } catch (JSONException ex) {
                    Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + ex.getMessage());
                    if (ex.getMessage() == null) ex.printStackTrace();
                    responseArray = null;
                }

                if (responseArray != null) {
                    if (responseArray.length() > 0) {
                        for (int x = 0; x < responseArray.length(); x++) {
                            try {
                                JSONObject itemObj = responseArray.getJSONObject(x);
                                // parseBlogEntryJSON returns null when something inside it throws;
                                // such entries are dropped and the rest kept.
                                BlogEntry newBlogEntry = parseBlogEntryJSON(itemObj);
                                if (newBlogEntry != null) blogEntries.add(newBlogEntry);
                            } catch (JSONException ex) {
                                Log.w("NetworkManager", "Error parsing JSON: " + ex.getMessage());
                            }
                        }
                        // Both branches produce the same success, with the list empty when the
                        // array was.
                        response = new NetworkResponse(true, null, blogEntries);
                    } else {
                        response = new NetworkResponse(true, null, blogEntries);
                    }
                } else {
                    // The reply was not an array, so this is reported as a load failure rather
                    // than an empty list.
                    String message = context.getString(R.string.ErrorUnableToLoad);
                    response = new NetworkResponse(false, message);
                }
            } else {
                if (response.message != null) {
                    response = new NetworkResponse(false, response.message);
                } else {
                    String message = context.getString(R.string.ErrorUnableToLoad);
                    response = new NetworkResponse(false, message);
                }
            }

            return response;
    }

    /**
     * A maxNum of 0 or less leaves MaxRecords out of the POST body entirely, where getBlogEntries
     * would send 30 instead.
     */
    @NonNull
    public NetworkResponse getBlogEntriesForCommunity(final Context context, final String tenantCode, final String communityKey, int maxNum) {
        // Same parsing and outcomes as getBlogEntries. Only the request differs: it asks for one
        // community's entries instead of a grouping type.
        NetworkResponse response = getBlogEntriesForCommunityFromAPI(context, tenantCode, communityKey, maxNum);
        if (response.success) {
            ArrayList<BlogEntry> blogEntries = new ArrayList<>();
            String responseString = "";
            try {
                responseString = (String) response.data;
            } catch (Exception e) {
                // no need to log
            }

            JSONArray responseArray;
            try {
                responseArray = new JSONArray(responseString);
            } catch (JSONException ex) {
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + ex.getMessage());
                if (ex.getMessage() == null) ex.printStackTrace();
                responseArray = null;
            }

            if (responseArray != null) {
                if (responseArray.length() > 0) {
                    for (int x = 0; x < responseArray.length(); x++) {
                        try {
                            JSONObject itemObj = responseArray.getJSONObject(x);
                            BlogEntry newBlogEntry = parseBlogEntryJSON(itemObj);
                            // Entries that fail to parse are dropped, exactly as in
                            // getBlogEntries.
                            if (newBlogEntry != null) blogEntries.add(newBlogEntry);
                        } catch (JSONException ex) {
                            Log.w("NetworkManager", "Error parsing JSON: " + ex.getMessage());
                        }
                    }
                    response = new NetworkResponse(true, null, blogEntries);
                } else {
                    response = new NetworkResponse(true, null, blogEntries);
                }
            } else {
                String message = context.getString(R.string.ErrorUnableToLoad);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorUnableToLoad);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * Success is judged by the transport alone; the reply body is neither parsed nor checked.
     */
    @NonNull
    public NetworkResponse addBlogEntryRecommendation(final Context context, final String tenantCode, final String blogKey) {
        NetworkResponse response = addBlogEntryRecommendationInAPI(context, tenantCode, blogKey);
        // The empty branch keeps the transport's own response, raw text and all, as the result.
        if(response.success) {
            // Nothing to do
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * DELETE counterpart of addBlogEntryRecommendation, with the same pass-through on success.
     */
    @NonNull
    public NetworkResponse removeBlogEntryRecommendation(final Context context, final String tenantCode, final String blogKey) {
        NetworkResponse response = removeBlogEntryRecommendationInAPI(context, tenantCode, blogKey);
        if(response.success) {
            // Nothing to do
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * Mirrors createLibraryComment but builds a BlogComment through parseBlogCommentJSON; the blog
     * key goes in the query string and the text in CommentBody.
     */
    @NonNull
    public NetworkResponse createBlogComment(final Context context, final String tenantCode, final String blogKey, final String commentText) {
        NetworkResponse response = createBlogCommentInAPI(context, tenantCode, blogKey, commentText);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONObject commentObject = new JSONObject(responseString);
                // parseBlogCommentJSON returns null only for a null object, and a parsed object is
                // never null, so a readable reply always becomes a BlogComment.
                BlogComment comment = parseBlogCommentJSON(commentObject);
                if(comment != null) {
                    response = new NetworkResponse(true, null, comment);
                } else {
                    Log.e("NetworkManager", "Add comment request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * The comment's key is sent as blogCommentKey and the reply must be the updated comment
     * object.
     */
    @NonNull
    public NetworkResponse editBlogComment(final Context context, final String tenantCode, final String commentKey, final String commentText) {
        NetworkResponse response = editBlogCommentInAPI(context, tenantCode, commentKey, commentText);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONObject commentObject = new JSONObject(responseString);
                BlogComment comment = parseBlogCommentJSON(commentObject);
                if(comment != null) {
                    response = new NetworkResponse(true, null, comment);
                } else {
                    Log.e("NetworkManager", "Edit comment request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * Blog comment deletion uses the same [true] confirmation as the library version.
     */
    @NonNull
    public NetworkResponse deleteBlogComment(final Context context, final String tenantCode, final String commentKey) {
        NetworkResponse response = deleteBlogCommentInAPI(context, tenantCode, commentKey);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONArray responseArray = new JSONArray(responseString);
                if(!responseArray.getBoolean(0)) {
                    Log.e("NetworkManager", "Delete comment request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * As with library links, the reply is read field by field and the contributor key is left
     * null.
     */
    @NonNull
    public NetworkResponse createBlogRelatedLink(final Context context, final String tenantCode, final String blogKey, final String url) {
        NetworkResponse response = createBlogRelatedLinkInAPI(context, tenantCode, blogKey, url);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONObject linkObject = new JSONObject(responseString);
                String linkKey = linkObject.optString("RelatedLinkKey");
                String itemKeyInner = linkObject.optString("ItemKey");
                String linkUrl = linkObject.optString("Url");
                BlogRelatedLink link = new BlogRelatedLink(linkKey, itemKeyInner, linkUrl, null);
                response = new NetworkResponse(true, null, link);
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * The link key travels as relatedResourceKey, where the library version uses relatedLinkKey.
     */
    @NonNull
    public NetworkResponse deleteBlogRelatedLink(final Context context, final String tenantCode, final String linkKey) {
        NetworkResponse response = deleteBlogRelatedLinkInAPI(context, tenantCode, linkKey);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONArray responseArray = new JSONArray(responseString);
                if(!responseArray.getBoolean(0)) {
                    Log.e("NetworkManager", "Delete related link request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * A new entry is confirmed only by a BlogKey member in the reply object; its value is not
     * read, and on success the caller gets the original response with the raw JSON text.
     */
    @NonNull
    public NetworkResponse postBlogEntry(final Context context, final String tenantCode, final String title, final String body, final String communityKey, final String viewPermissions, final String commentPermissions, final boolean publishImmediately) {
        NetworkResponse response = postBlogEntryInAPI(context, tenantCode, title, body, communityKey, viewPermissions, commentPermissions, publishImmediately);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONObject blogObject = new JSONObject(responseString);
                // has() only checks that the name is present, so a BlogKey of JSON null still
                // counts as created.
                if(!blogObject.has("BlogKey")) {
                    Log.e("NetworkManager", "Blog post request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * Updates go to UpdateBlog with the key in the query; unlike creation the reply is expected to
     * be a [true] array, and there is no publish flag.
     */
    @NonNull
    public NetworkResponse editBlogEntry(final Context context, final String tenantCode, final String blogKey, final String title, final String body, final String communityKey, final String viewPermissions, final String commentPermissions) {
        NetworkResponse response = editBlogEntryInAPI(context, tenantCode, blogKey, title, body, communityKey, viewPermissions, commentPermissions);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                // An empty array or a first element that is not boolean lands in the catch below.
                JSONArray responseArray = new JSONArray(responseString);
                if(!responseArray.getBoolean(0)) {
                    Log.e("NetworkManager", "Blog edit request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * Publishing sends no body and uses the same [true] reply check as editing.
     */
    @NonNull
    public NetworkResponse publishBlogEntry(final Context context, final String tenantCode, final String blogKey) {
        NetworkResponse response = publishBlogEntryInAPI(context, tenantCode, blogKey);
        if(response.success) {
            String responseString = (String)response.data;
            try {
                JSONArray responseArray = new JSONArray(responseString);
                if(!responseArray.getBoolean(0)) {
                    Log.e("NetworkManager", "Blog edit request returned an unexpected response");
                    String message = context.getString(R.string.ErrorServiceUnavailable);
                    response = new NetworkResponse(false, message);
                }
            } catch(Exception ex) {
                Log.e("NetworkManager", "Unable to verify request success: "+ex.getMessage());
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }

    /**
     * Deletion is judged by the status code only; the reply body is not checked.
     */
    @NonNull
    public NetworkResponse deleteBlogEntry(final Context context, final String tenantCode, final String blogKey) {
        NetworkResponse response = deleteBlogEntryInAPI(context, tenantCode, blogKey);
        if(response.success) {
            // Nothing to do
        } else {
            if (response.message != null) {
                response = new NetworkResponse(false, response.message);
            } else {
                String message = context.getString(R.string.ErrorServiceUnavailable);
                response = new NetworkResponse(false, message);
            }
        }

        return response;
    }


	// Discussions
	//
	@NonNull
	public NetworkResponse getRecentThreads(Context context, String tenantCode, String communityKey, Integer limit) {
		// communityKey is sent as the discussionKey query parameter; a null or non-positive limit
		// omits maxToRetrieve.
		NetworkResponse response = getRecentThreadsFromAPI(context, tenantCode, communityKey, limit);

		if (response.success) {

			/**
			 * Parse response data
			 */
			ArrayList<DiscussionThread> threads = new ArrayList<>();

			// All responses, even valid ones, are wrapped in brackets ("[" at the start and "]" at the end)

			String responseData = "";
			try {
				// The empty catch leaves "" when the cast fails, which then fails the array parse.
				responseData = (String)response.data;
			} catch (Exception ex) {
			}

			JSONArray topLevelArray = null;
			try {
				// Parse errors leave topLevelArray null, handled right below.
				topLevelArray = new JSONArray(responseData);
			} catch (JSONException e) {
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				if (e.getMessage() == null) {
					e.printStackTrace();
				}
			}

			// Could not parse JSON data - bail out
			if (topLevelArray == null) {
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}

			// Check to see if we got anything back
			if (topLevelArray.length() > 0) {

				for (int x = 0; x < topLevelArray.length(); x++) {

					try {
						// getJSONObject throws for non-object elements, which the catch at the end
						// of this iteration logs and skips.
						JSONObject o = topLevelArray.getJSONObject(x);

						// If there is an author
						String authorName = "";
						String authorProfileUrlString = "";
						boolean authorIsCompany = false;
						// LastPostAuthor is optional; without it the author name and picture stay
						// "" and the company flag false.
						JSONObject lastPostAuthor = o.optJSONObject("LastPostAuthor");
						if (lastPostAuthor != null) {
							authorName = lastPostAuthor.optString("DisplayName");

							// The large picture wins when present and non-empty; otherwise
							// PictureUrl, which may itself be "".
							if (lastPostAuthor.has("LargePictureUrl") && lastPostAuthor.opt("LargePictureUrl") != null && lastPostAuthor.optString("LargePictureUrl").length() > 0) {
								authorProfileUrlString = lastPostAuthor.optString("LargePictureUrl");
							} else {
								authorProfileUrlString = lastPostAuthor.optString("PictureUrl");
							}

							// Protocol-relative URL
							if (authorProfileUrlString.startsWith("//")) {
								// A URL beginning with // has no scheme, so http: is put in front
								// to give image loaders an absolute address.
								authorProfileUrlString = "http:" + authorProfileUrlString;
							}

							// Missing or empty IsCompany keeps false; otherwise optBoolean reads
							// it.
							if (lastPostAuthor.has("IsCompany") && lastPostAuthor.opt("IsCompany") != null && lastPostAuthor.optString("IsCompany").length() > 0) {
								authorIsCompany = lastPostAuthor.optBoolean("IsCompany");
							}

						}

						String threadKey = o.optString("DiscussionThreadKey");
						String discussionKey = o.optString("DiscussionKey");
						String communityName = o.optString("CommunityName");
						String threadTitle = o.optString("Subject");
						String lastPostDate = o.optString("LastPostDate");
						// optInt with a 0 fallback: a missing or non-numeric count becomes 0.
						Integer messageCount = o.optInt("MessageCount", 0);

						// parseISO8601DateTime returns the current time when LastPostDate is
						// missing or unparsable, so such a thread appears as just updated.
						DateTime lastPostDateTime = parseISO8601DateTime(lastPostDate);

						DiscussionThread item = new DiscussionThread(threadKey, discussionKey, communityName, threadTitle, messageCount, lastPostDateTime, authorName, authorProfileUrlString, authorIsCompany);
						threads.add(item);

					} catch (JSONException e) {
						Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
					}

				}
			}

			// An element that failed to parse only drops that thread; an empty array still returns
			// success with an empty list.
			NetworkResponse nr = new NetworkResponse(true, null, threads);
			return nr;

		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	@NonNull
	public NetworkResponse getPostsForThread(Context context, String tenantCode, String threadKey) {
		// A GET with the thread key as discussionThreadKey; a missing key sends no parameter.
		NetworkResponse response = getPostsForThreadFromAPI(context, tenantCode, threadKey);

		if (response.success) {

			// parseDiscussionMessagesFromResponseData returns null only when the reply is not a
			// JSON array; a parsed empty array gives an empty list.
			ArrayList<DiscussionMessage> messages = parseDiscussionMessagesFromResponseData(response.data);

			if (messages != null) {
				// Sort messages by date
				Collections.sort(messages, new DiscussionMessage.DateComparator(true));

				// The posts are sorted with DateComparator(true), while search results use false,
				// so the two views use opposite orders.
				NetworkResponse nr = new NetworkResponse(true, null, messages);
				return nr;
			}

			// Something went wrong - bail out
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	@NonNull
	public NetworkResponse getDiscussionMessages(Context context, String tenantCode, String discussionKey, Integer limit) {
		// Messages are returned in the order the server sent them, with no local sort, unlike
		// getPostsForThread and searchDiscussionMessages.
		NetworkResponse response = getDiscussionMessagesFromAPI(context, tenantCode, discussionKey, limit);

		if (response.success) {
			// A null list here means the reply was not a JSON array.
			ArrayList<DiscussionMessage> messages = parseDiscussionMessagesFromResponseData(response.data);

			if (messages != null) {
				NetworkResponse nr = new NetworkResponse(true, null, messages);
				return nr;
			}

			// Something went wrong - bail out
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	@NonNull
	public NetworkResponse postDiscussionMessage(Context context, String tenantCode, String subject, String body, String discussionKey, String discussionMessageKey, Boolean sendToAuthorPrivately) {
		// With a message key the post is a reply, sent to the group or, when sendToAuthorPrivately
		// is true, privately to that post's author; without one it is a new post to discussionKey.
		NetworkResponse response = postDiscussionMessageInAPI(context, tenantCode, subject, body, discussionKey, discussionMessageKey, sendToAuthorPrivately);

		if (response.success) {

			// The reply is expected to be a JSON array whose first element reports success.
			String msg = (String)response.data;
			Log.d("NetworkManager", "Post discussion message response: " + msg);

			// Sample responses
			// [ true ] (success)
			// [ false ] (failure)
			try {
				JSONArray array = new JSONArray(msg);
				// getBoolean(0) throws for an empty array, which the catch reports as
				// ErrorServiceUnavailable.
				if (array.getBoolean(0)) {
					return response;
				} else {
					Log.e("NetworkManager", "Post discussion message request returned an unexpected response");
					return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
				}
			} catch (Exception e) {
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
			}

		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	@NonNull
	public NetworkResponse searchDiscussionMessages(Context context, String tenantCode, String discussionKey, String searchQuery, Integer maxToRetrieve) {
		// The request asks the server to sort by date descending, and the list is then sorted
		// again locally with DateComparator(false).
		NetworkResponse response = searchDiscussionMessagesFromAPI(context, tenantCode, discussionKey, searchQuery, maxToRetrieve);

		if (response.success) {
			ArrayList<DiscussionMessage> messages = parseDiscussionMessagesFromResponseData(response.data);

			if (messages != null) {
				// Sort messages by date
				Collections.sort(messages, new DiscussionMessage.DateComparator(false));

				// Success with the sorted list, possibly empty.
				NetworkResponse nr = new NetworkResponse(true, null, messages);
				return nr;
			}

			// Something went wrong - bail out
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	// Contacts
	//
	@NonNull // Returns an array of MentionContacts
	public NetworkResponse lookupMention(Context context, String tenantCode, String query) {
		// The query is URL-encoded inside getMentionsFromAPI and sent as searchText on a body-less
		// POST.
		NetworkResponse response = getMentionsFromAPI(context, tenantCode, query);

		if (response.success) {
			// Only contacts marked mentionable end up here.
			ArrayList<MentionContact> contacts = new ArrayList<>();

			String responseData = "";
			try {
				responseData = (String)response.data;
			} catch (Exception ex) {
			}

			JSONArray topLevelArray = null;
			try {
				// Unlike the other list calls, a reply that is not a JSON array is logged but
				// still returns success with an empty list.
				topLevelArray = new JSONArray(responseData);

				// Check to see if we got anything back
				if (topLevelArray != null) {

					if (topLevelArray.length() > 0) {

						for (int x = 0; x < topLevelArray.length(); x++) {

							try {
								// A non-object element throws and is skipped by the inner catch.
								JSONObject o = topLevelArray.getJSONObject(x);

								if (o != null) {
									// Only include contacts that can be mentioned
									Boolean isMentionable = o.optBoolean("IsMentionable", false);
									if (isMentionable) {
										String contactKey = o.optString("ContactKey");
										String displayName = o.optString("DisplayName");
										String emailAddress = o.optString("EmailAddress");
										String pictureUrl = o.optString("PictureUrl");
										String contactMentionMarkup = o.optString("ContactMentionMarkup");

										// ContactMentionMarkup is kept as the server wrote it,
										// ready to insert into a post.
										MentionContact contact = new MentionContact(contactKey, displayName, emailAddress, pictureUrl, contactMentionMarkup);
										contacts.add(contact);
									}
								}

							} catch (JSONException e) {
								Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
							}
						}
					}
				}

			} catch (JSONException e) {
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				if (e.getMessage() == null) {
					e.printStackTrace();
				}
			}

			// Always success once the transport succeeded, whatever the parse produced.
			NetworkResponse nr = new NetworkResponse(true, null, contacts);
			return nr;

		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	@NonNull
	public NetworkResponse addDiscussionPostRecommendation(Context context, String tenantCode, String messageKey) {
		// Body-less POST with the post key as discussionPostKey; the raw reply is returned on
		// success without inspection.
		NetworkResponse response = addDiscussionPostRecommendationInAPI(context, tenantCode, messageKey);

		if (response.success) {
			return response;
		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	@NonNull
	public NetworkResponse removeDiscussionPostRecommendation(Context context, String tenantCode, String messageKey) {
		// DELETE counterpart of addDiscussionPostRecommendation, again judged by status code only.
		NetworkResponse response = removeDiscussionPostRecommendationInAPI(context, tenantCode, messageKey);

		if (response.success) {
			return response;
		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	@NonNull
	public NetworkResponse discussionMessageToggleBestAnswer(Context context, String tenantCode, String messageKey) {
		// A body-less POST to the toggle endpoint; success is judged by status code only and
		// nothing about the resulting state is read back.
		NetworkResponse response = discussionMessageToggleBestAnswerInAPI(context, tenantCode, messageKey);

		if (response.success) {
			return response;
		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	/**
	 * Serves the signed-in user's contacts from the per-tenant cache unless forceRefresh is set,
	 * otherwise from the API. A freshly fetched list is cached whole and also, contact by contact,
	 * as profile entries; isLegacy only chooses which profile key those per-contact entries go
	 * under.
	 */
	@NonNull // Returns an array of Persons
	public NetworkResponse getContacts(Context context, String tenantCode, boolean isLegacy, boolean forceRefresh) {
		String responseData = null;

		// Try the cached contact list first unless a refresh is forced
		if (!forceRefresh) {
			Log.v("NetworkManager", "Trying to load contact list from cache");
			// getCachedContactList checks memory first and then PreferencesManager, under the key
			// tenantCode + "_v2_".
			responseData = getCachedContactList(context, tenantCode);
			if (responseData != null && responseData.length() > 0) {
				Log.v("NetworkManager", "Found cached data!");
			} else {
				// An empty cached string counts as a miss, so an empty list saved earlier is
				// fetched again.
				responseData = null;
			}
		}

		NetworkResponse response = null;
		// Records the source so per-contact profile entries are written only for data that just
		// came from the network, not again on every cached read.
		boolean loadedFromAPI = false;
		if (responseData == null) {
			Log.v("NetworkManager", "Loading contact list from API");
			response = getContactsFromAPI(context, tenantCode);
			loadedFromAPI = true;

			// A failed fetch returns here, before anything is cached.
			if (!response.success) {
				if (response.message != null) {
					return new NetworkResponse(false, response.message);
				}

				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}
		}

		ArrayList<Person> contacts = new ArrayList<>();

		// Only the network path still has responseData null at this point; the cached path already
		// holds text.
		if (responseData == null) {
			try {
				responseData = (String)response.data;
				// The raw text is cached before it is parsed, writing both the memory field and
				// the stored preference.
				setCachedContactList(context, tenantCode, responseData);
			} catch (Exception ex) {
				// A failed cast leaves "", which the check below turns into an empty success.
				responseData = "";
			}
		}

		// Nothing to parse
		if (responseData == null || responseData.trim().length() == 0) {
			// Blank text means no contacts, not an error.
			return new NetworkResponse(true, null, new ArrayList<Person>());
		}

		JSONArray topLevelArray = null;
		try {
			// Text that is not a JSON array ends in ErrorUnableToLoad.
			topLevelArray = new JSONArray(responseData);
		} catch (JSONException e) {
			Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
			if (e.getMessage() == null) {
				e.printStackTrace();
			}
		}

		// Could not parse JSON data - bail out
		if (topLevelArray == null) {
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}

		// Check to see if we got anything back
		if (topLevelArray.length() > 0) {

			for (int x = 0; x < topLevelArray.length(); x++) {

				try {
					// A non-object element throws and is skipped by the catch at the end of this
					// iteration.
					JSONObject o = topLevelArray.getJSONObject(x);

					String organizationName = "";
					String contactKey = o.optString("ContactKey");

					// Cache each freshly loaded contact as its own profile
					if (loadedFromAPI && contactKey.length() > 0) {
						// Each contact is stored in the shape {"contacts":[...]} under its
						// ContactKey; getUserProfileJson recognizes that prefix and skips such
						// entries when it needs a full profile.
						setCachedUserProfile(context, tenantCode, contactKey, isLegacy, "{\"contacts\":[" + o.toString() + "]}");
					}

					String firstName;
					String lastName;
					// Both names must be non-empty to be used as given; otherwise both come from
					// DisplayName.
					if (o.optString("FirstName").length() > 0 && o.optString("LastName").length() > 0) {
						firstName = o.optString("FirstName");
						lastName = o.optString("LastName");
					} else {
						// Split the display name: the last word is the last name, the rest is the first name
						lastName = o.optString("DisplayName");
						// Example: DisplayName "Alpha Beta Gamma" splits into three parts, giving
						// last name "Gamma" and first name "Alpha Beta"; a single word gives that
						// word as the last name and an empty first name.
						List<String> nameParts = new ArrayList<>(Arrays.asList(lastName.split(" ")));
						if (nameParts.size() > 1) {
							lastName = nameParts.get(nameParts.size() - 1);
							StringBuilder builder = new StringBuilder();
							// All words but the last are rejoined with single spaces to form the
							// first name.
							for (String part : nameParts.subList(0, nameParts.size() - 1)) {
								if (builder.length() > 0) {
									builder.append(' ');
								}
								builder.append(part);
							}
							firstName = builder.toString();
						} else {
							firstName = "";
						}
					}

					String pictureUrl;
					// The large picture wins when present and non-empty.
					if (o.has("LargePictureUrl") && o.opt("LargePictureUrl") != null && o.optString("LargePictureUrl").length() > 0) {
						pictureUrl = o.optString("LargePictureUrl");
					} else {
						pictureUrl = o.optString("PictureUrl");
					}

					// Protocol-relative URL
					if (pictureUrl.startsWith("//")) {
						// A URL beginning with // gets http: put in front so it has an explicit
						// scheme.
						pictureUrl = "http:" + pictureUrl;
					}

					boolean isCompany = false;
					if (o.has("IsCompany") && o.opt("IsCompany") != null && o.optString("IsCompany").length() > 0) {
						isCompany = o.optBoolean("IsCompany");
					}

					try {
						// getJSONArray throws when WorkHistory is missing or not an array, which
						// the inner catch swallows; only the first entry's OrganizationName is
						// used.
						JSONObject workHistory = o.getJSONArray("WorkHistory").optJSONObject(0);
						if (workHistory != null) {
							organizationName = workHistory.optString("OrganizationName");
						}
					} catch (JSONException e) {
						// No work history
					}

					// The display-name argument is null here, since first and last names were
					// already resolved above.
					Person person = new Person(contactKey, firstName, lastName, null, pictureUrl, organizationName, isCompany);
					contacts.add(person);

				} catch (JSONException e) {
					Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
				}
			}
		}

		NetworkResponse nr = new NetworkResponse(true, null, contacts);
		return nr;
	}

	@NonNull // Returns an array of Persons
	public NetworkResponse searchDirectory(Context context, String tenantCode, String keyword, boolean searchAllAddresses, String memberStatus, boolean searchOnlyCompanies, boolean useResultPermissionsOverrides, String topLevelContactStatusCode, boolean includeMiddleName, boolean limitToAcceptedTerms) {
		// Every boolean filter is put in the query as true or false text; string filters are
		// included only when non-empty.
		NetworkResponse response = getDirectoryResultsFromAPI(context, tenantCode, keyword, searchAllAddresses, memberStatus, searchOnlyCompanies, useResultPermissionsOverrides, topLevelContactStatusCode, includeMiddleName, limitToAcceptedTerms);

		if (response.success) {
			ArrayList<Person> people = new ArrayList<>();

			String responseData = "";
			try {
				responseData = (String)response.data;
			} catch (Exception ex) {
			}

			JSONArray topLevelArray = null;
			try {
				// A reply that is not an array ends in ErrorUnableToLoad below.
				topLevelArray = new JSONArray(responseData);
			} catch (JSONException e) {
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				if (e.getMessage() == null) {
					e.printStackTrace();
				}
			}

			// Could not parse JSON data - bail out
			if (topLevelArray == null) {
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}

			// Check to see if we got anything back
			if (topLevelArray.length() > 0) {

				for (int x = 0; x < topLevelArray.length(); x++) {

					try {
						JSONObject o = topLevelArray.getJSONObject(x);

						String contactKey = o.optString("ContactKey");

						String firstName;
						String lastName;
						// Same name rule as getContacts: both parts must be present, or
						// DisplayName is split.
						if (o.optString("FirstName").length() > 0 && o.optString("LastName").length() > 0) {
							firstName = o.optString("FirstName");
							lastName = o.optString("LastName");
						} else {
							// Split the display name: the last word is the last name, the rest is the first name
							lastName = o.optString("DisplayName");
							// Example: "Alpha Beta Gamma" gives first name "Alpha Beta" and last
							// name "Gamma".
							List<String> nameParts = new ArrayList<>(Arrays.asList(lastName.split(" ")));
							if (nameParts.size() > 1) {
								lastName = nameParts.get(nameParts.size() - 1);
								StringBuilder builder = new StringBuilder();
								for (String part : nameParts.subList(0, nameParts.size() - 1)) {
									if (builder.length() > 0) {
										builder.append(' ');
									}
									builder.append(part);
								}
								firstName = builder.toString();
							} else {
								firstName = "";
							}
						}

						// Search results carry no picture, organization or company flag here;
						// empty strings and false are passed instead.
						Person person = new Person(contactKey, firstName, lastName, null, "", "", false);
						people.add(person);

					} catch (JSONException e) {
						Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
					}
				}
			}

			NetworkResponse nr = new NetworkResponse(true, null, people);
			return nr;

		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	// Announcements
	//
	@NonNull // Returns an array of Announcements
	public NetworkResponse getAnnouncements(Context context, String tenantCode, String filteredTypes, Boolean showTypeless, String communityKey, String microsite, String sortOrder, Integer maxResults) {
		// showTypeless must be non-null: it is unboxed when getAnnouncementsFromAPI builds the
		// query string.
		NetworkResponse response = getAnnouncementsFromAPI(context, tenantCode, filteredTypes, showTypeless, communityKey, microsite, sortOrder, maxResults);

		if (response.success) {
			ArrayList<Announcement> announcements = new ArrayList<>();

			String responseData = "";
			try {
				responseData = (String)response.data;
			} catch (Exception ex) {
			}

			JSONArray topLevelArray = null;
			try {
				// A reply that is not an array ends in ErrorUnableToLoad.
				topLevelArray = new JSONArray(responseData);
			} catch (JSONException e) {
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				if (e.getMessage() == null) {
					e.printStackTrace();
				}
			}

			// Could not parse JSON data - bail out
			if (topLevelArray == null) {
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}

			// Check to see if we got anything back
			if (topLevelArray.length() > 0) {

				for (int x = 0; x < topLevelArray.length(); x++) {

					try {
						// A non-object element throws JSONException and is skipped by the catch.
						JSONObject o = topLevelArray.getJSONObject(x);

						String title = o.optString("AnnouncementTitle");
						String text = o.optString("AnnouncementText");
						String linkUrl = o.optString("LinkUrl");
						String linkText = o.optString("LinkText");
						String announcementKey = o.optString("AnnouncementKey");
						// CreatedOn is read with Joda's general ISO parser, which accepts
						// date-only or date-time forms with or without fractional seconds, instead
						// of the fixed-format formatters used elsewhere in this class.
						DateTime createdOn = ISODateTimeFormat.dateTimeParser().parseDateTime(o.optString("CreatedOn"));

						Announcement announcement = new Announcement(title, text, linkUrl, linkText, announcementKey, createdOn);
						announcements.add(announcement);

					} catch (JSONException e) {
						Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
					}
				}
			}

			// Success with every announcement that parsed.
			NetworkResponse nr = new NetworkResponse(true, null, announcements);
			return nr;

		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}


    /*
     * Class that handles all network requests.
     */

    @NonNull
    public NetworkResponse getEvents(Context context, String tenantCode, Integer numberToReturn)
    {
        // make API call
        NetworkResponse apiResponse = getEventsFromAPI(context, tenantCode, numberToReturn);

        // numberToReturn of null or less than 1 sends no maxRecords; on success the reply is an
        // array of upcoming events.
        if (apiResponse.success)
        {
            ArrayList<Event> events = new ArrayList<>();

            String json = "";
            try {
                // A failed cast leaves "", which fails the array parse below.
                json = (String)apiResponse.data;
            }
            catch (Exception ignored)
            {

            }

            JSONArray jsonResponse = null;
            try {
                jsonResponse = new JSONArray(json);
            } catch (JSONException ex) {
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + ex.getMessage());
                if (ex.getMessage() == null)
                {
                    ex.printStackTrace();
                }
            }

            if (jsonResponse != null) {
                if (jsonResponse.length() > 0)
                {
                    for (int j = 0; j < jsonResponse.length(); j++) {

                        try {
                            // A non-object element throws and is skipped by the catch at the end
                            // of this iteration.
                            JSONObject jsonObj = jsonResponse.getJSONObject(j);

                            String eventKey = jsonObj.optString("EventKey");
                            String eventTitle = jsonObj.optString("EventTitle");
                            String eventDescription = jsonObj.optString("EventDescription");

                            // Address is optional; only its one-line formatted form is kept,
                            // otherwise the location is "".
                            JSONObject addressObj = jsonObj.optJSONObject("Address");

                            String eventLocation = "";
                            if (addressObj != null)
                            {
                                eventLocation = addressObj.optString("FormattedAddressOneLine");
                            }

                            // Times are read from the UTC fields and converted to the device's
                            // default zone below.
                            String startDateTime = jsonObj.optString("StartDateTimeUTC");
                            String endDateTime = jsonObj.optString("EndDateTimeUTC");

                            String imageUrl = "";
                            // The large picture is preferred, with PictureUrl used when
                            // LargePictureUrl is missing or empty; unlike other parsers here, no
                            // http: is added to a // address.
                            if (jsonObj.has("LargePictureUrl") && jsonObj.opt("LargePictureUrl") != null)
                            {
                                String lgImgUrl = jsonObj.optString("LargePictureUrl");
                                if (lgImgUrl.length() > 0)
                                {
                                    imageUrl = jsonObj.optString("LargePictureUrl");
                                }
                                else
                                {
                                    imageUrl = jsonObj.optString("PictureUrl");
                                }
                            }
                            else
                            {
                                imageUrl = jsonObj.optString("PictureUrl");
                            }

                            String detailsLink = jsonObj.optString("LinkToEventDetails");
                            String registrationLink = jsonObj.optString("RegRedirectURL");

                            // ISODateTimeFormat.dateTime() requires fractional seconds and an
                            // offset, which is why shorter values are padded before parsing.
                            org.joda.time.format.DateTimeFormatter dtFmt = ISODateTimeFormat.dateTime().withZoneUTC();
                            // Defaults to now in the local zone, so an event with no start time
                            // appears to start at the moment it was parsed.
                            DateTime startDate = DateTime.now().withZone(DateTimeZone.getDefault());
                            if (startDateTime != null && startDateTime.length() > 0)
                            {
                                try
                                {
                                    String sDateTime = startDateTime;
                                    // TIMESTAMP_LENGTH is 21. A value shaped yyyy-MM-ddTHH:mm:ssZ
                                    // has 20 characters, so its first 19 characters get ".00Z"
                                    // appended to satisfy the formatter; values of 21 or more
                                    // characters are parsed as they are. A value shorter than 19
                                    // characters makes substring throw, and the catch falls back
                                    // to now.
                                    if (sDateTime.length() < TIMESTAMP_LENGTH)
                                    {
                                        // need to add millisecond marker
                                        sDateTime = sDateTime.substring(0, 19) + ".00Z";
                                    }

                                    // Parsed in UTC, then shown in the device's default zone.
                                    startDate = dtFmt.parseDateTime(sDateTime).withZone(DateTimeZone.getDefault());
                                }
                                catch (Exception ex)
                                {
                                    startDate = DateTime.now().withZone(DateTimeZone.getDefault());
                                }
                            }

                            // The end time follows exactly the same default, padding and fallback
                            // rules as the start time.
                            DateTime endDate = DateTime.now().withZone(DateTimeZone.getDefault());
                            if (endDateTime != null && endDateTime.length() > 0)
                            {
                                try
                                {
                                    String eDateTime = endDateTime;
                                    // Same padding rule: a 20-character value loses its trailing Z
                                    // and gains ".00Z".
                                    if (eDateTime.length() < TIMESTAMP_LENGTH)
                                    {
                                        // need to add millisecond marker
                                        eDateTime = eDateTime.substring(0, 19) + ".00Z";
                                    }

                                    endDate = dtFmt.parseDateTime(eDateTime).withZone(DateTimeZone.getDefault());
                                }
                                catch (Exception ex)
                                {
                                    endDate = DateTime.now().withZone(DateTimeZone.getDefault());
                                }
                            }

                            // No local image path exists at parse time, so an empty path is stored
                            // next to the URL.
                            String imagePath = "";

                            Event event = new Event(eventKey, eventTitle, eventDescription, eventLocation, startDate, endDate, imagePath, imageUrl, detailsLink, registrationLink);

                            events.add(event);
                        } catch (JSONException e) {
                            Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                        }
                    }

                    // Success with every event that parsed.
                    return new NetworkResponse(true, null, events);
                }
                else {
                    return new NetworkResponse(true, null, events);
                }
            } else {
                // error, something went wrong
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
        else {
            // request failed
            if (apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    public NetworkResponse getInboxMessages(Context context, String tenantCode, Integer startIndex, Integer numberToReturn, boolean getSentItems)
    {
        // make API call
        NetworkResponse apiResponse = getInboxMessagesFromAPI(context, tenantCode, startIndex, numberToReturn, getSentItems);

        // startIndex and numberToReturn are sent only when positive; getSentItems switches between
        // the sent and inbox endpoints.
        if (apiResponse.success)
        {
            ArrayList<InboxMessage> messages = new ArrayList<>();

            String json = "";
            try {
                json = (String)apiResponse.data;
            }
            catch (Exception ignored)
            {

            }

            JSONArray jsonResponse = null;
            try {
                jsonResponse = new JSONArray(json);
            } catch (JSONException ex) {
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + ex.getMessage());
                if (ex.getMessage() == null)
                {
                    ex.printStackTrace();
                }
            }

            if (jsonResponse != null) {
                if (jsonResponse.length() > 0)
                {
                    for (int j = 0; j < jsonResponse.length(); j++) {

                        try {
                            // A non-object element throws and is skipped by the catch.
                            JSONObject jsonObj = jsonResponse.getJSONObject(j);

                            String messageKey = jsonObj.optString("MessageKey");
                            String fromKey = jsonObj.optString("FromContactKey");

                            String sentOnDate = jsonObj.optString("SentOn");
                            String subject = jsonObj.optString("Subject");
                            String message = jsonObj.optString("Message");
                            // IsRead defaults to true, so a message without the flag is treated as
                            // read.
                            boolean isRead = jsonObj.optBoolean("IsRead", true);

                            String fromFirstName = jsonObj.optString("FromFirstName");
                            String fromLastName = jsonObj.optString("FromLastName");
                            String fromDisplayName = jsonObj.optString("FromDisplayName");
                            String linkToSenderProfilePage = jsonObj.optString("LinkToSenderProfile");

                            String toKey = jsonObj.optString("ToContactKey");
                            String toFirstName = jsonObj.optString("ToFirstName");
                            String toLastName = jsonObj.optString("ToLastName");
                            String toDisplayName = jsonObj.optString("ToDisplayName");

                            String linkToRecipientProfilePage = jsonObj.optString("LinkToRecipientProfile");
                            String linkToRecipientSmallImage = jsonObj.optString("LinkToRecipientSmallImage");
                            String linkToRecipientLargeImage = jsonObj.optString("LinkToRecipientLargeImage");
                            String linkToSenderSmallImage = jsonObj.optString("LinkToSenderSmallImage");
                            String linkToSenderLargeImage = jsonObj.optString("LinkToSenderLargeImage");

                            // optBoolean without a fallback gives false when IsSenderCompany is
                            // missing.
                            boolean isFromCompany = jsonObj.optBoolean("IsSenderCompany");

                            org.joda.time.format.DateTimeFormatter dtFmt = ISODateTimeFormat.dateTime().withZoneUTC();
                            // Defaults to now in the local zone when SentOn is empty or fails to
                            // parse.
                            DateTime sentDate = DateTime.now().withZone(DateTimeZone.getDefault());
                            if (sentOnDate != null && sentOnDate.length() > 0)
                            {
                                try
                                {
                                    String sDateTime = sentOnDate;
                                    // Same padding as the event times: a value of fewer than 21
                                    // characters keeps its first 19 and gains ".00Z".
                                    if (sDateTime.length() < TIMESTAMP_LENGTH)
                                    {
                                        // need to add millisecond marker
                                        sDateTime = sDateTime.substring(0, 19) + ".00Z";
                                    }

                                    sentDate = dtFmt.parseDateTime(sDateTime).withZone(DateTimeZone.getDefault());
                                }
                                catch (Exception ex)
                                {
                                    sentDate = DateTime.now().withZone(DateTimeZone.getDefault());
                                }
                            }

                            // Both sender and recipient details are kept, so the same model serves
                            // inbox and sent lists.
                            InboxMessage msg = new InboxMessage(messageKey, fromKey, sentDate, subject, message, isRead, fromFirstName, fromLastName, fromDisplayName, linkToSenderProfilePage, toKey, toFirstName, toLastName, toDisplayName, linkToRecipientProfilePage, linkToRecipientSmallImage, linkToRecipientLargeImage, linkToSenderSmallImage, linkToSenderLargeImage, isFromCompany);
                            // The sent date doubles as the sort date.
                            msg.setSortDate(sentDate);

                            messages.add(msg);
                        } catch (JSONException e) {
                            Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                        }
                    }
                    return new NetworkResponse(true, null, messages);
                }
                else {
                    return new NetworkResponse(true, null, messages);
                }
            } else {
                // error, something went wrong
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
        else {
            // request failed
            if (apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Body-less POST with messageKey in the query; success is judged by status code only and the
     * raw reply is passed back.
     */
    @NonNull
    public NetworkResponse markInboxMessageAsRead(Context context, String tenantCode, String messageKey)
    {
        // make API call
        NetworkResponse apiResponse = markInboxMessageAsReadInAPI(context, tenantCode, messageKey);
        if (apiResponse.success)
        {
            return apiResponse;
        }
        else if (apiResponse.message != null)
        {
            return new NetworkResponse(false, apiResponse.message);
        }
        else
        {
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * A message key makes this a reply to that message; otherwise contactKey starts a new message,
     * and with neither the request is not sent. The reply must be a [true] array.
     */
    @NonNull
    public NetworkResponse sendInboxMessage(Context context, String tenantCode, String subject, String body, String contactKey, String messageKey)
    {
        // make API call
        NetworkResponse apiResponse = sendInboxMessageInAPI(context, tenantCode, subject, body, contactKey, messageKey);
        if (apiResponse.success)
        {
            String json = (String)apiResponse.data;
            try
            {
                // An empty array or a non-boolean first element throws and is reported as
                // ErrorServiceUnavailable.
                JSONArray jsonResponse = new JSONArray(json);
                boolean requestSuccessful = jsonResponse.getBoolean(0);
                if (requestSuccessful)
                {
                    return apiResponse;
                }
                else
                {
                    Log.e("NetworkManager", "Send inbox message request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception ex)
            {
                Log.e("NetworkManager", "Unable to verify request success: " + ex.getMessage());
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else if (apiResponse.message != null)
        {
            return new NetworkResponse(false, apiResponse.message);
        }
        else
        {
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * The keys go in a JSON array body on a POST; a null or empty list fails before any request.
     * Failures always report ErrorServiceUnavailable, discarding the lower layer's message.
     */
    @NonNull
    public NetworkResponse deleteInboxMessages(Context context, String tenantCode, ArrayList<String> messageKeys)
    {
        // make API call
        NetworkResponse apiResponse = deleteInboxMessagesInAPI(context, tenantCode, messageKeys);
        if (apiResponse.success)
        {
            return apiResponse;
        }
        else {
            // Even the "MessageKeys is required" text from the lower layer is replaced here.
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * getSentItems picks pending sent requests over pending received ones.
     */
    @NonNull
    public NetworkResponse getFriendRequests(Context context, String tenantCode, boolean getSentItems)
    {
        // make API call
        NetworkResponse apiResponse = getFriendRequestsFromAPI(context, tenantCode, getSentItems);

        if (apiResponse.success)
        {
            ArrayList<FriendRequest> requests = new ArrayList<>();

            String json = "";
            try {
                json = (String)apiResponse.data;
            }
            catch (Exception ignored)
            {

            }

            JSONArray jsonResponse = null;
            try {
                jsonResponse = new JSONArray(json);
            } catch (JSONException ex) {
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + ex.getMessage());
                if (ex.getMessage() == null)
                {
                    ex.printStackTrace();
                }
            }

            if (jsonResponse != null) {
                if (jsonResponse.length() > 0)
                {
                    for (int j = 0; j < jsonResponse.length(); j++) {

                        try {
                            // A non-object element throws and is skipped by the catch.
                            JSONObject jsonObj = jsonResponse.getJSONObject(j);

                            String recordKey = jsonObj.optString("FriendRequestRecordKey");
                            String requestorKey = jsonObj.optString("RequestorContactKey");
                            String requesteeKey = jsonObj.optString("RequesteeContactKey");
                            String requestedByKey = jsonObj.optString("RequestedByContactKey");

                            String invitedDate = jsonObj.optString("InvitedOn");
                            String acceptedDate = jsonObj.optString("AcceptedOn");

                            // optBoolean without a fallback gives false when IsActive is missing.
                            boolean isActive = jsonObj.optBoolean("IsActive");
                            String requestedDate = jsonObj.optString("RequestedDate");

                            String firstName = jsonObj.optString("FirstName");
                            String lastName = jsonObj.optString("LastName");
                            String displayName = jsonObj.optString("DisplayName");
                            String linkToProfilePage = jsonObj.optString("LinkToProfile");
                            String linkToSmallImage = jsonObj.optString("LinkToSmallImage");
                            String linkToLargeImage = jsonObj.optString("LinkToLargeImage");

                            boolean isFromCompany = jsonObj.optBoolean("IsCompany");

                            org.joda.time.format.DateTimeFormatter dtFmt = ISODateTimeFormat.dateTime().withZoneUTC();
                            // An empty InvitedOn keeps the current time, but a value that fails to
                            // parse leaves the date null.
                            DateTime invitedOnDate = DateTime.now();
                            if (invitedDate != null && invitedDate.length() > 0)
                            {
                                try
                                {
                                    String sDateTime = invitedDate;
                                    if (sDateTime.length() < TIMESTAMP_LENGTH)
                                    {
                                        // need to add millisecond marker
                                        sDateTime = sDateTime.substring(0, 19) + ".00Z";
                                    }

                                    invitedOnDate = dtFmt.parseDateTime(sDateTime).withZone(DateTimeZone.getDefault());
                                }
                                catch (Exception ex)
                                {
                                    // null, not now, marks an invitation date that could not be
                                    // read.
                                    invitedOnDate = null;
                                }
                            }

                            // AcceptedOn follows the same rule: empty keeps now, unparsable gives
                            // null.
                            DateTime acceptedOnDate = DateTime.now();
                            if (acceptedDate != null && acceptedDate.length() > 0)
                            {
                                try
                                {
                                    String sDateTime = acceptedDate;
                                    if (sDateTime.length() < TIMESTAMP_LENGTH)
                                    {
                                        // need to add millisecond marker
                                        sDateTime = sDateTime.substring(0, 19) + ".00Z";
                                    }

                                    acceptedOnDate = dtFmt.parseDateTime(sDateTime).withZone(DateTimeZone.getDefault());
                                }
                                catch (Exception ex)
                                {
                                    acceptedOnDate = null;
                                }
                            }

                            // RequestedDate falls back to now on a parse failure, not null.
                            DateTime dateWhenRequested = DateTime.now();
                            if (requestedDate != null && requestedDate.length() > 0)
                            {
                                try
                                {
                                    String sDateTime = requestedDate;
                                    if (sDateTime.length() < TIMESTAMP_LENGTH)
                                    {
                                        // need to add millisecond marker
                                        sDateTime = sDateTime.substring(0, 19) + ".00Z";
                                    }

                                    dateWhenRequested = dtFmt.parseDateTime(sDateTime).withZone(DateTimeZone.getDefault());
                                }
                                catch (Exception ex)
                                {
                                    dateWhenRequested = DateTime.now().withZone(DateTimeZone.getDefault());
                                }
                            }

                            // All three dates are passed in the local zone when they parsed.
                            FriendRequest fr = new FriendRequest(recordKey, requestorKey, requesteeKey, requestedByKey, invitedOnDate, acceptedOnDate, isActive, dateWhenRequested, firstName, lastName, displayName, linkToProfilePage, linkToSmallImage, linkToLargeImage, isFromCompany);
                            // The invitation date is the sort date, and may be null when InvitedOn
                            // failed to parse.
                            fr.setSortDate(invitedOnDate);
                            requests.add(fr);
                        } catch (JSONException e) {
                            Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                        }
                    }
                    return new NetworkResponse(true, null, requests);
                }
                else {
                    return new NetworkResponse(true, null, requests);
                }
            } else {
                // error, something went wrong
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
        else {
            // request failed
            if (apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * friendRequestRecordKey goes in the query of a body-less POST; the reply must be a [true]
     * array.
     */
    @NonNull
    public NetworkResponse acceptFriendRequest(Context context, String tenantCode, String friendRequestRecordKey)
    {
        // make API call
        NetworkResponse apiResponse = acceptFriendRequestInAPI(context, tenantCode, friendRequestRecordKey);
        if (apiResponse.success)
        {
            String json = (String)apiResponse.data;
            try
            {
                // An empty array or a non-boolean first element lands in the catch as
                // ErrorServiceUnavailable.
                JSONArray jsonResponse = new JSONArray(json);
                boolean requestSuccessful = jsonResponse.getBoolean(0);
                if (requestSuccessful)
                {
                    return apiResponse;
                }
                else
                {
                    Log.e("NetworkManager", "Accept contact request request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception ex)
            {
                Log.e("NetworkManager", "Unable to verify request success: " + ex.getMessage());
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else if (apiResponse.message != null)
        {
            return new NetworkResponse(false, apiResponse.message);
        }
        else
        {
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Same request shape and [true] check as acceptFriendRequest, against the reject endpoint.
     */
    @NonNull
    public NetworkResponse rejectFriendRequest(Context context, String tenantCode, String friendRequestRecordKey)
    {
        // make API call
        NetworkResponse apiResponse = rejectFriendRequestInAPI(context, tenantCode, friendRequestRecordKey);
        if (apiResponse.success)
        {
            String json = (String)apiResponse.data;
            try
            {
                JSONArray jsonResponse = new JSONArray(json);
                boolean requestSuccessful = jsonResponse.getBoolean(0);
                if (requestSuccessful)
                {
                    return apiResponse;
                }
                else
                {
                    Log.e("NetworkManager", "Reject contact request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception ex)
            {
                Log.e("NetworkManager", "Unable to verify request success: " + ex.getMessage());
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else if (apiResponse.message != null)
        {
            return new NetworkResponse(false, apiResponse.message);
        }
        else
        {
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * contactKey names the person to invite; the reply must be a [true] array.
     */
    @NonNull
    public NetworkResponse sendFriendRequest(Context context, String tenantCode, String contactKey)
    {
        // make API call
        NetworkResponse apiResponse = sendFriendRequestInAPI(context, tenantCode, contactKey);
        if (apiResponse.success)
        {
            String json = (String)apiResponse.data;
            try
            {
                JSONArray jsonResponse = new JSONArray(json);
                boolean requestSuccessful = jsonResponse.getBoolean(0);
                if (requestSuccessful)
                {
                    return apiResponse;
                }
                else
                {
                    Log.e("NetworkManager", "Send contact request request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception ex)
            {
                Log.e("NetworkManager", "Unable to verify request success: " + ex.getMessage());
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else if (apiResponse.message != null)
        {
            return new NetworkResponse(false, apiResponse.message);
        }
        else
        {
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    /**
     * Removes the contact link by key with a body-less POST and the same [true] check.
     */
    @NonNull
    public NetworkResponse unfriend(Context context, String tenantCode, String contactKey)
    {
        // make API call
        NetworkResponse apiResponse = unfriendInAPI(context, tenantCode, contactKey);
        if (apiResponse.success)
        {
            String json = (String)apiResponse.data;
            try
            {
                JSONArray jsonResponse = new JSONArray(json);
                boolean requestSuccessful = jsonResponse.getBoolean(0);
                if (requestSuccessful)
                {
                    return apiResponse;
                }
                else
                {
                    Log.e("NetworkManager", "Remove contact request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            }
            catch (Exception ex)
            {
                Log.e("NetworkManager", "Unable to verify request success: " + ex.getMessage());
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else if (apiResponse.message != null)
        {
            return new NetworkResponse(false, apiResponse.message);
        }
        else
        {
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }



    /**
     * Parses pending community invitations; an unparsable reply is ErrorUnableToLoad, while an
     * empty array is success with an empty list.
     */
    @NonNull
    public NetworkResponse getCommunityInvitations(Context context, String tenantCode) {
        NetworkResponse apiResponse = getCommunityInvitationsFromAPI(context, tenantCode);

        if(apiResponse.success) {
            List<CommunityInvitation> communityInvitations = new ArrayList<>();
            String data;
            try {
                // A failed cast leaves "", which fails the array parse.
                data = (String) apiResponse.data;
            } catch (Exception e) {
                data = "";
            }

            JSONArray jsonArray;
            try {
                // Parse errors set the array to null, which returns ErrorUnableToLoad below.
                jsonArray = new JSONArray(data);
            } catch (JSONException e) {
                jsonArray = null;
                String errorMessage = e.getMessage();
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + errorMessage);
                if(errorMessage == null){
                    e.printStackTrace();
                }
            }

            if(jsonArray != null) {
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject object = jsonArray.getJSONObject(i);

                            String communityInvitationKey = object.optString("CommunityInvitationKey");
                            String contactKey = object.optString("ContactKey");
                            String communityKey = object.optString("CommunityKey");
                            String communityName = object.optString("CommunityName");
                            String invitedByContactKey = object.optString("InvitedByContactKey");
                            String invitedByDisplayName = object.optString("InvitedByDisplayName");
                            String invitationText = object.optString("InvitationText");
                            String contactFirstLast = object.optString("ContactFirstLast");
                            String contactName = object.optString("ContactName");
                            String comment = object.optString("Comment");
                            String linkToInvitedBySmallImage = object.optString("LinkToInvitedBySmallImage");
                            String linkToInvitedByLargeImage = object.optString("LinkToInvitedByLargeImage");
                            String invitedOn = object.optString("InvitedOn");
                            String endDate = object.optString("EndDate");

                            // A missing isActive key gives false.
                            boolean isActive = object.optBoolean("isActive");

                            // getJSONObject throws when InvitedByContact is missing, so that whole
                            // invitation is skipped by the catch below.
                            JSONObject contactObject = object.getJSONObject("InvitedByContact");
                            boolean isCompany = contactObject.optBoolean("IsCompany");

                            CommunityInvitation communityInvitation;

                            DateTimeFormatter isoDateTimeWithZone = ISODateTimeFormat.dateTime().withZoneUTC();

                            // The UTC value is only an intermediate; the local-zone value is what
                            // the model receives.
                            DateTime invitedOnDateTimeUtc = null;
                            DateTime invitedOnDateTimeLocal = DateTime.now();
                            if (invitedOn != null && invitedOn.length() > 0) {
                                try {
                                    // Same padding rule: fewer than 21 characters keeps the first
                                    // 19 and gains ".00Z".
                                    if (invitedOn.length() < TIMESTAMP_LENGTH) {
                                        invitedOn = invitedOn.substring(0, 19) + ".00Z";
                                    }

                                    invitedOnDateTimeUtc = isoDateTimeWithZone.parseDateTime(invitedOn);
                                    invitedOnDateTimeLocal = invitedOnDateTimeUtc.withZone(DateTimeZone.getDefault());
                                } catch (Exception e) {
                                    // A parse failure leaves the invitation date null, while an
                                    // empty value keeps now.
                                    invitedOnDateTimeLocal = null;
                                }
                            }

                            DateTime endDateDateTimeUtc;
                            DateTime endDateDateTimeLocal = DateTime.now();
                            if (endDate != null && endDate.length() > 0) {
                                try {
                                    if (endDate.length() < TIMESTAMP_LENGTH) {
                                        endDate = endDate.substring(0, 19) + ".00Z";
                                    }

                                    endDateDateTimeUtc = isoDateTimeWithZone.parseDateTime(endDate);
                                    endDateDateTimeLocal = endDateDateTimeUtc.withZone(DateTimeZone.getDefault());
                                } catch (Exception e) {
                                    // The end date falls back to now on failure, not null.
                                    endDateDateTimeLocal = DateTime.now().withZone(DateTimeZone.getDefault());
                                }
                            }

                            communityInvitation = new CommunityInvitation(communityInvitationKey, contactKey,
                                    communityKey, communityName, invitedByContactKey, invitedByDisplayName,
                                    invitationText, contactFirstLast, contactName, comment,
                                    linkToInvitedBySmallImage, linkToInvitedByLargeImage, invitedOnDateTimeLocal,
                                    endDateDateTimeLocal, isActive, isCompany);

                            // The invitation date is the sort date and may be null.
                            communityInvitation.setSortDate(invitedOnDateTimeLocal);

                            communityInvitations.add(communityInvitation);
                        } catch (JSONException e) {
                            Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                        }
                    }
                }
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }

            // Success with every invitation that parsed, possibly none.
            return new NetworkResponse(true, null, communityInvitations);
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * The key goes in a JSON body as CommunityInvitationKey; the reply must be a [true] array.
     */
    @NonNull
    public NetworkResponse acceptCommunityInvitation(Context context, String tenantCode,
                                               String communityInvitationKey) {
        NetworkResponse apiResponse = acceptCommunityInvitationInAPI(context, tenantCode,
                communityInvitationKey);

        if(apiResponse.success) {
            String data = (String) apiResponse.data;
            try {
                // An empty array or a non-boolean first element is reported as
                // ErrorServiceUnavailable.
                JSONArray jsonArray = new JSONArray(data);
                boolean success = jsonArray.getBoolean(0);

                if (success) {
                    return apiResponse;
                } else {
                    Log.e("NetworkManager", "Accept community invitation request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                Log.e("NetworkManager", "Unable to verify request success: " + errorMessage);
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    /**
     * Unlike accepting, this is a DELETE with the key in the query string; the reply must still be
     * [true].
     */
    @NonNull
    public NetworkResponse rejectCommunityInvitation(Context context, String tenantCode,
                                                     String communityInvitationKey) {
        NetworkResponse apiResponse = rejectCommunityInvitationInAPI(context, tenantCode,
                communityInvitationKey);

        if(apiResponse.success) {
            String data = (String) apiResponse.data;
            try {
                JSONArray jsonArray = new JSONArray(data);
                boolean success = jsonArray.getBoolean(0);

                if (success) {
                    return apiResponse;
                } else {
                    Log.e("NetworkManager", "Reject community invitation request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                Log.e("NetworkManager", "Unable to verify request success: " + errorMessage);
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    /**
     * discussionId is sent as DiscussionKey with a fixed SubscriptionType of "Ne" and an empty
     * Email; the reply must be a [true] array.
     */
    @NonNull
    public NetworkResponse subscribeToDiscussion(Context context, String tenantCode,
                                                 String discussionId) {
        NetworkResponse apiResponse = subscribeToDiscussionInAPI(context, tenantCode, discussionId);

        if(apiResponse.success) {
            String data = (String) apiResponse.data;

            try {
                // A reply other than a JSON array whose first element is true is reported as
                // ErrorServiceUnavailable.
                JSONArray jsonArray = new JSONArray(data);
                boolean success = jsonArray.getBoolean(0);

                if (success) {
                    return apiResponse;
                } else {
                    Log.e("NetworkManager", "Subscribe to discussion request returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                Log.e("NetworkManager", "Unable to verify request success: " + errorMessage);
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    /**
     * Fetches an RSS-style XML feed at the given URL without authentication and turns each item
     * into a Tweet; items whose title text is blank are dropped.
     */
    @NonNull
    public NetworkResponse getTweets(Context context, URL url) {
        List<Tweet> tweets = new ArrayList<>();
        // doHttpGet sends no auth headers, so the URL must be reachable anonymously; a null url
        // throws IllegalArgumentException.
        NetworkResponse response = doHttpGet(context, url);

        if (response.success) {
            Document dom = null;
            try {
                String xmlString = ((String) response.data);
                // The XML declaration is removed, line breaks stripped and the text trimmed, so
                // the parser starts at the root element with no leading whitespace.
                xmlString = xmlString.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
                xmlString = xmlString.replace("\n", "");
                xmlString = xmlString.replace("\r", "");
                xmlString = xmlString.trim();

                // A fresh builder per call, so no parser state is shared between feeds.
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                // External entities are never resolved
                db.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        // Returning an empty InputSource instead of null stops the parser from
                        // opening the system identifier itself, so any entity reference expands to
                        // nothing.
                        return new InputSource(new StringReader(""));
                    }
                });
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(xmlString));
                // A parse failure leaves dom null and ends in ErrorUnableToLoad below.
                dom = db.parse(is);
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                Log.e("NetworkManager", "Error trying to parse Twitter data: " + errorMessage);
                if(errorMessage == null) {
                    e.printStackTrace();
                }
            }

            if(dom != null) {
                try {
                    // Every <item> element anywhere in the document becomes one Tweet.
                    NodeList items = dom.getElementsByTagName("item");
                    int numberOfItems = items.getLength();
                    for (int i = 0; i < numberOfItems; i++) {
                        // A fresh Tweet per item; only the title and pubDate children are read
                        // from it.
                        Tweet tweet = new Tweet();

                        Node item = items.item(i);
                        NodeList children = item.getChildNodes();
                        int numberOfChildren = children.getLength();
                        for (int j = 0; j < numberOfChildren; j++) {
                            Node child = children.item(j);
                            String name = child.getNodeName();

                            // Text and whitespace nodes between elements are skipped.
                            if (child.getNodeType() == Node.ELEMENT_NODE) {
                                if (name.equals("title")) {
                                    try {
                                        //Strip the "username: " from the beginning of the string
                                        String regex = "^[\\w]+:\\s";
                                        // The pattern removes a leading run of word characters
                                        // followed by a colon and one whitespace character; for
                                        // example "name: hello" becomes "hello". Only a match at
                                        // the start is removed.
                                        String content = child.getTextContent().replaceFirst(regex, "");

                                        tweet.setMessage(content);
                                    } catch (Exception e) {
                                        String errorMessage = e.getMessage();
                                        Log.w("NetworkManager", "Error trying to parse tweet content: " + errorMessage);
                                        if(errorMessage == null) {
                                            e.printStackTrace();
                                        }
                                        // A title that cannot be read becomes "", so the item is
                                        // later dropped by the blank check.
                                        tweet.setMessage("");
                                    }
                                } else if (name.equals("pubDate")) {
                                    try {
                                        String timePosted = child.getTextContent();

                                        // pubDate is read by fixed positions in the form "Ddd, DD
                                        // Mon YYYY hh:mm:ss": characters 5-6 are the day, 8-10 the
                                        // month name, 12-15 the year, and 17-18, 20-21 and 23-24
                                        // the hour, minute and second. Text that does not line up
                                        // makes parsing throw, and the catch uses the current
                                        // time.
                                        String monthString = timePosted.substring(8, 11);
                                        // The month name is parsed alone with an English locale so
                                        // the result does not depend on the device language; only
                                        // its month number is used.
                                        DateTimeFormatter fmt = DateTimeFormat.forPattern("MMM").withLocale(Locale.ENGLISH);
                                        DateTime dateTime = fmt.parseDateTime(monthString);
                                        int month = dateTime.getMonthOfYear();

                                        int year = Integer.parseInt(timePosted.substring(12, 16));
                                        int day = Integer.parseInt(timePosted.substring(5, 7));
                                        int hour = Integer.parseInt(timePosted.substring(17, 19));
                                        int minute = Integer.parseInt(timePosted.substring(20, 22));
                                        int second = Integer.parseInt(timePosted.substring(23, 25));

                                        // The time is taken as UTC; any zone written after the
                                        // seconds is not read.
                                        tweet.setPostedAt(new DateTime(year, month, day, hour, minute, second, DateTimeZone.UTC));
                                    } catch (Exception e) {
                                        String errorMessage = e.getMessage();
                                        Log.w("NetworkManager", "Error trying to parse date/time: " + errorMessage);
                                        if(errorMessage == null) {
                                            e.printStackTrace();
                                        }
                                        // A date that cannot be read becomes the current time in
                                        // UTC.
                                        tweet.setPostedAt(new DateTime(DateTimeZone.UTC));
                                    }
                                }
                            }
                        }

                        // Items whose message is blank after trimming are not added.
                        if(tweet.getMessage().trim().length() > 0) {
                            tweets.add(tweet);
                        }
                    }
                }catch(Exception e){
                    String errorMessage = e.getMessage();
                    Log.e("NetworkManager", "Error trying to parse Twitter data: " + errorMessage);
                    if(errorMessage == null) {
                        e.printStackTrace();
                    }
                    // Any failure while walking the parsed document fails the whole call rather
                    // than returning partial results.
                    return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
                }
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }

            // Success with every item that had a non-blank title.
            return new NetworkResponse(true, null, tweets);
        }else{
            if(response.message != null) {
                return new NetworkResponse(false, response.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Loads and parses the feed synchronously through PkRSS and returns at most the first 30
     * articles, in the order the feed gave them.
     */
    @NonNull
    public NetworkResponse getRSS(Context context, String url) {
        NetworkResponse response;
        try {
            // get() blocks and returns the article list directly, so the callback methods below do
            // nothing here.
            List<Article> articles = PkRSS.with(context).load(url).callback(new Callback() {
                @Override
                public void onPreload() {
                }

                @Override
                public void onLoaded(List<Article> articles) {
                }

                @Override
                public void onLoadFailed() {
                }
            }).get();

            List<Article> mostRecentArticles = new ArrayList<>();
            // The cap is fixed at 30 items.
            int maxNumberOfItems = 30;
            if(articles.size() > maxNumberOfItems) {
                // For example, 45 articles are cut to indices 0-29; 30 or fewer are all kept.
                for (int i = 0; i < maxNumberOfItems; i++) {
                    mostRecentArticles.add(articles.get(i));
                }
            }else{
                mostRecentArticles.addAll(articles);
            }

            response = new NetworkResponse(true, null, mostRecentArticles);
        } catch (Exception e) {
            e.printStackTrace();
            String errorMessage = e.getMessage();
            Log.e("NetworkManager", "Error trying to retrieve and parse RSS data: " + errorMessage);
            if(errorMessage == null) {
                e.printStackTrace();
            }
            // Any failure in loading or parsing becomes ErrorUnableToLoad.
            response = new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }

        return response;
    }

    /**
     * Returns a List<Object> holding VolunteerOpportunity items; elements that are not objects are
     * skipped.
     */
    public NetworkResponse getVolunteerOpportunities(Context context, String tenantCode){
        NetworkResponse apiResponse = getVolunteerOpportunitiesFromAPI(context, tenantCode);
        if(apiResponse.success) {
            List<Object> opportunities = new ArrayList<>();
            String data;
            try {
                data = (String) apiResponse.data;
            } catch (Exception e) {
                data = "";
            }

            JSONArray jsonArray;
            try {
                // A reply that is not an array ends in ErrorUnableToLoad below.
                jsonArray = new JSONArray(data);
            } catch (JSONException e) {
                jsonArray = null;
                String errorMessage = e.getMessage();
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + errorMessage);
                if(errorMessage == null) {
                    e.printStackTrace();
                }
            }

            if(jsonArray != null) {
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if(jsonObject != null) {
                            // parseVolunteerOpportunityJSON never returns null and catches its own
                            // date errors, so every object element yields an entry.
                            Object opportunity = parseVolunteerOpportunityJSON(jsonObject);
                            opportunities.add(opportunity);
                        }
                    }
                }
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }

            // Success with every opportunity read, possibly none.
            return new NetworkResponse(true, null, opportunities);
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * contactKey is passed in the comments position of the request, where it is URL-encoded. On
     * success the reply object is parsed into a VolunteerOpportunity; if it is not a JSON object
     * the result is still success, with null data.
     */
    public NetworkResponse volunteerForOpportunity(Context context, String tenantCode,
                                                      String opportunityKey, String contactKey) {
        NetworkResponse apiResponse = volunteerForOpportunityInAPI(context, tenantCode,
                opportunityKey, contactKey);

        if(apiResponse.success) {
            String data;
            try {
                data = (String) apiResponse.data;
            } catch (Exception e) {
                data = "";
            }

            JSONObject jsonObject;
            try {
                // An unparsable reply only leaves the opportunity null; the call still reports
                // success.
                jsonObject = new JSONObject(data);
            } catch (JSONException e) {
                jsonObject = null;
                String errorMessage = e.getMessage();
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + errorMessage);
                if(errorMessage == null) {
                    e.printStackTrace();
                }
            }

            Object opportunity = null;
            if(jsonObject != null) {
                opportunity = parseVolunteerOpportunityJSON(jsonObject);
            }

            // The data is the updated opportunity, or null when the reply could not be read.
            return new NetworkResponse(true, null, opportunity);
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Same as volunteerForOpportunity but a DELETE to the withdraw endpoint; an unreadable reply
     * is still success with null data.
     */
    public NetworkResponse withdrawFromOpportunity(Context context, String tenantCode,
                                                         String opportunityKey, String contactKey) {
        NetworkResponse apiResponse = withdrawFromOpportunityInAPI(context, tenantCode,
                opportunityKey, contactKey);

        if(apiResponse.success) {
            String data;
            try {
                data = (String) apiResponse.data;
            } catch (Exception e) {
                data = "";
            }

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(data);
            } catch (JSONException e) {
                jsonObject = null;
                String errorMessage = e.getMessage();
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + errorMessage);
                if(errorMessage == null) {
                    e.printStackTrace();
                }
            }

            Object opportunity = null;
            if(jsonObject != null) {
                opportunity = parseVolunteerOpportunityJSON(jsonObject);
            }

            return new NetworkResponse(true, null, opportunity);
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Logs the outcome of registerForNotificationsInAPI and fills in ErrorServiceUnavailable when
     * no message came back.
     */
    @NonNull
    public NetworkResponse registerForNotifications(Context context, String tenantCode, String contactKey,
            int badgeNumber, boolean isBranded, String deviceIdentifier) {
        NetworkResponse apiResponse = registerForNotificationsInAPI(context, tenantCode, contactKey,
                badgeNumber, isBranded, deviceIdentifier);

        if(apiResponse.success) {
            Log.d("NetworkManager", "Registered for notifications successfully!");
            return apiResponse;
        }else{
            Log.d("NetworkManager", "Failed to register for notifications");
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    /**
     * Logs the outcome of unregisterForNotificationsInAPI; the inner call reports most failures
     * without a message, so ErrorServiceUnavailable is usual here.
     */
    @NonNull
    public NetworkResponse unregisterForNotifications(Context context, String tenantCode, String contactKey) {
        NetworkResponse apiResponse = unregisterForNotificationsInAPI(context, tenantCode, contactKey);

        if(apiResponse.success) {
            Log.d("NetworkManager", "Unregistered from notifications successfully!");
            return apiResponse;
        }else{
            Log.d("NetworkManager", "Failed to unregister from notifications");
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    /**
     * subscriptionOption is sent unchanged in the body; the inner call accepts any reply
     * containing "Success".
     */
    @NonNull
    public NetworkResponse registerForCommunityNotifications(Context context, String tenantCode, String contactKey,
                                                   String discussionKey, String subscriptionOption) {
        NetworkResponse apiResponse = registerForCommunityNotificationsInAPI(context, tenantCode, contactKey,
                discussionKey, subscriptionOption);

        if(apiResponse.success) {
            Log.d("NetworkManager", "Registered for community notifications successfully!");
            return apiResponse;
        }else{
            Log.d("NetworkManager", "Failed to register for community notifications");
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    /**
     * On success the data is the raw reply text, which the inner call has checked contains
     * SubscriptionOption; the caller parses it.
     */
    @NonNull
    public NetworkResponse getCommunityNotificationStatus(Context context, String tenantCode, String contactKey,
                                                             String discussionKey) {
        NetworkResponse apiResponse = getCommunityNotificationStatusInAPI(context, tenantCode, contactKey,
                discussionKey);

        if(apiResponse.success) {
            Log.d("NetworkManager", "Got community notification status successfully!");
            return apiResponse;
        }else{
            Log.d("NetworkManager", "Failed to get community notification status");
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    /**
     * Reads AcceptanceRequired from the first code-of-conduct record and returns it as a Boolean.
     * An empty array is an error here, whereas getCodeOfConduct treats it as empty text.
     */
    public NetworkResponse checkIfCodeOfConductIsRequired(Context context, String tenantCode) {
        NetworkResponse apiResponse = getCodeOfConductFromAPI(context, tenantCode);

        if(apiResponse != null && apiResponse.success) {
            String data;
            try {
                data = (String) apiResponse.data;
            } catch (Exception e) {
                data = "";
            }

            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(data);
            } catch (JSONException e) {
                jsonArray = null;
                String errorMessage = e.getMessage();
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + errorMessage);
                if(errorMessage == null) {
                    e.printStackTrace();
                }
            }

            if (jsonArray != null) {
                try {
                    if (jsonArray.length() > 0) {
                        // Only the first record is consulted.
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        // getBoolean throws when AcceptanceRequired is missing or not
                        // boolean-like; that message goes back to the caller prefixed with "Error
                        // parsing JSON: ".
                        boolean acceptanceRequired = jsonObject.getBoolean("AcceptanceRequired");
                        // Wrapped in a Boolean so it fits the Object data field.
                        return new NetworkResponse(true, null, new Boolean(acceptanceRequired));
                    } else {
                        return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
                    }
                } catch (JSONException e) {
                    String message = e.getMessage();
                    Log.w("NetworkManager", "Error parsing JSON: " + message);
                    return new NetworkResponse(false, "Error parsing JSON: " + message);
                }
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }else{
            if(apiResponse.message != null) {
                return new NetworkResponse(false, apiResponse.message);
            }else{
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /*
     * Handles network requests to load remote data.
     */

    @NonNull
    public NetworkResponse getCodeOfConduct(Context context, String tenantCode) {
        // Returns the Body text from the code-of-conduct reply; success data is a String, and ""
        // when the array is empty.
        NetworkResponse result = getCodeOfConductFromAPI(context, tenantCode);
        if (result.success) {
            // The cast is outside any try, so data must be a String on success.
            String resultObject = (String)result.data;
            String codeOfConduct = "";
            // process data and reply back
            JSONArray reader = null;
            try {
                // A reply that is not an array leaves reader null and ends in ErrorUnableToLoad.
                reader = new JSONArray(resultObject);
            }
            catch (JSONException e) {
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                if (reader.length() > 0) {
                    // the body of the last entry wins
                    for (int i = 0; i < reader.length(); i++) {
                        try {
                            JSONObject nextMessage = reader.getJSONObject(i);
                            // A failed element keeps the previous value of codeOfConduct.
                            codeOfConduct = nextMessage.optString("Body");
                        }
                        catch (JSONException e) {
                            Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                        }
                    }
                    // The text is returned as received, HTML and all.
                    return new NetworkResponse(true, null, codeOfConduct);
                }
                else {
                    // no entries, reply with empty text
                    return new NetworkResponse(true, null, "");
                }
            }
            else {
                // data could not be parsed, return error
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    public NetworkResponse acceptCodeOfConduct(Context context, String tenantCode) {
        // A body-less POST; unlike the other writes, its failures use ErrorUnableToLoad rather
        // than ErrorServiceUnavailable.
        NetworkResponse result = acceptCodeOfConductInAPI(context, tenantCode);
        if (result.success) {
            String resultObject = (String)result.data;
            // look at JSON response to determine whether the update succeeded (expect an array whose first element is a "true" boolean value)
            try {
                JSONArray reader = new JSONArray(resultObject);
                if (reader.getBoolean(0)) {
                    return result;
                }
                else {
                    Log.e("NetworkManager", "Attempt to update Code of Conduct accepted date returned an unexpected response");
                    return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
                }
            }
            catch (Exception e) {
                Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }


    /**
     * Drops one tenant's contact list and every profile entry, regular or legacy, from memory
     * only. The copies in PreferencesManager stay, so a later read can still find them there; the
     * tenant catalog is left as is.
     */
    public void clearAllCachedData(String tenantCode) {
        c_contactList.remove(tenantCode + "_v2_");
        // Keys are copied to a new list first so removing from the Hashtable while iterating does
        // not throw ConcurrentModificationException.
        for (String key : new ArrayList<>(c_userProfiles.keySet())) {
            // The prefix tenantCode + "_v2_" also matches "_v2_LEGACY_" keys, so legacy entries
            // are removed too.
            if (key.startsWith(tenantCode + "_v2_")) {
                c_userProfiles.remove(key);
            }
        }
    }

    /**
     * Clears every in-memory cache, including the tenant catalog, but not the stored preferences.
     */
    public void clearAllCachedData() {
        c_contactList.clear();
        c_userProfiles.clear();
        c_tenantCatalog = "";
    }


    /**
     * Not an authenticated call: it goes through doHttpPost, which adds no token headers.
     */
    @NonNull
    private NetworkResponse getTenantCatalogFromAPI(Context context, @Nullable String restrictedToTenantKey) {
        URL url = null;
        // A tenant key is upper-cased and appended to the branded path; without one the full-list
        // endpoint is used.
        if (restrictedToTenantKey != null && restrictedToTenantKey.length() > 0) {
            try {
                url = new URL(Tools.serviceUrl("https://api-gateway.example/Tenants/Branded/" + restrictedToTenantKey.toUpperCase()));
            } catch (MalformedURLException e) {
                Log.e("NetworkManager", "Malformed URL: " + e.getMessage());
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        } else {
            try {
                url = new URL(Tools.serviceUrl("https://api-gateway.example/Tenants"));
            } catch (MalformedURLException e) {
                Log.e("NetworkManager", "Malformed URL: " + e.getMessage());
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
        // With a null body doHttpPost never calls setRequestMethod for "post"; because
        // setDoOutput(true) is set, the platform sends the request as a POST with an empty body.
        return doHttpPost(context, url, "post", null);
    }

    /**
     * GetWhoAmI takes no key; the user is the one whose token is stored for tenantCode.
     */
    @NonNull
    private NetworkResponse getSelfProfileFromAPI(Context context, String tenantCode) {
        URL url = getHlApiUrl("Contacts/GetWhoAmI", null);
        NetworkResponse result = doAPIRequest(context, url, null, tenantCode, null);
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    private NetworkResponse getUserProfileFromAPI(Context context, String tenantCode, String contactKey, boolean isLegacy) {
        URL url;
        String keyName;
        // isLegacy only switches which query parameter carries contactKey. The key value itself
        // is passed through unchanged.
        if (isLegacy) {
            keyName = "&legacyContactKey=";
        }
        else {
            keyName = "&contactKey=";
        }
        // The parameter starts with &, which getHlApiUrl strips when it opens the query, giving
        // Contacts/GetContact?contactKey=K for a key K.
        url = getHlApiUrl("Contacts/GetContact", keyName + contactKey);
        NetworkResponse result = doAPIRequest(context, url, null, tenantCode, null);
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }


    /**
     * Unlike the other calls, this streams the reply straight into CommunitiesParser through a
     * JsonReader, so success data is a List<Community>, not raw text. It repeats doAPIRequest's
     * token lookup and headers itself.
     */
    @NonNull
    private NetworkResponse getCommunitiesFromAPI(Context context, String tenantCode, String listName) {
        // return a list of viewable communities
        String APIMethod = "GetViewableCommunities";
        if (listName != null) {
            if (listName.equals("mine")) {
                APIMethod = "GetMyCommunities";
            }
            else if (listName.equals("canJoin")) {
                APIMethod = "GetCommunitiesICanJoin";
            }
        }
        // includeStatistics=true is always requested.
        URL url = getHlApiUrl("Communities/" + APIMethod, "includeStatistics=true");
        // No stored token means no request and ErrorSessionExpired.
        AuthToken token = PreferencesManager.getAuthToken(context, tenantCode);
        if (token == null) {
            return new NetworkResponse(false, context.getString(R.string.ErrorSessionExpired));
        }
        // The token may be replaced by a refreshed one before it is used in the headers.
        token = AuthenticationManager.getInstance().ensureTokenFreshness(context, token);

        // open up JSON reading stream off of URL
        JsonReader reader = null;
        HttpURLConnection connection = null;
        List<Community> communityData = null;
        // -1 marks that no status was read.
        int responseCode = -1;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("HLIAMKey", token.getIamKey());
            connection.setRequestProperty("HLAuthToken", token.getToken());
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", context.getString(R.string.UserAgentString));
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // getInputStream throws for error statuses, so a 401 or 500 ends in the catch with
            // communityData still null.
            reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
            // set up Community parser with the stream
            CommunitiesParser parser = new CommunitiesParser();
            // The parser reads the whole array from the open stream before the connection is
            // closed.
            communityData = parser.readJsonStream(reader);
        }
        catch(Exception e) {
            Log.e("NetworkManager", "Exception caught while attempting to capture social directory input stream: " + e.getMessage());
            e.printStackTrace();
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (connection != null) {
                    connection.disconnect();
                    // The status code is read only here, after the reader is closed; if that read
                    // throws, the catch logs it and responseCode stays -1.
                    responseCode = connection.getResponseCode();
                }
            } catch (Exception ex) {
                Log.e("NetworkManager", "Exception caught while closing social directory connection: " + ex.getMessage());
                if (ex.getMessage() == null) {
                    ex.printStackTrace();
                }
            }
        }

        // Success depends only on the parser producing a list, not on the status code.
        if (communityData != null) {
            // loaded successfully
            return new NetworkResponse(true, null, communityData);
        }
        else {
            // Only 401 gets its own message; every other failure, including a parse error on a 200
            // reply, is ErrorServiceUnavailable.
            if (responseCode == 401) {
                Log.e("NetworkManager", "INVALID CREDENTIALS for request: " + url.toString());
                return new NetworkResponse(false, context.getString(R.string.LoginMessageInvalidCredentials));
            }

            Log.e("NetworkManager", "Received unknown status code (" + responseCode + "); request failed.");
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    @NonNull
    private NetworkResponse getCommunityMembersFromAPI(Context context, String tenantCode, String communityKey, int startRecord, int endRecord) {
        // Paged POST; the body holds CommunityKey, StartRecord and EndRecord.
        URL url = getHlApiUrl("Communities/GetCommunityMembers", null);
        JSONObject payload = new JSONObject();
        try {
            // A null community key is removed by put, so the body would carry only the range.
            payload.put("CommunityKey", communityKey);
            payload.put("StartRecord", startRecord);
            payload.put("EndRecord", endRecord);
        }
        catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of member list request: " + e.getMessage());
            return new NetworkResponse(false);
        }
        NetworkResponse result = doAPIRequest(context, url, "post", tenantCode, payload.toString());
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getLibraryDocumentFromAPI(Context context, String tenantCode, String documentKey) {
        // A GET with documentKey appended to the query as given, without URL encoding.
        URL url = getHlApiUrl("ResourceLibrary/GetLibraryDocument", "documentKey=" + documentKey);
        NetworkResponse result = doAPIRequest(context, url, null, tenantCode, null);
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getLibraryDocumentsFromAPI(Context context, String tenantCode, String libraryKey, int daysBack, int maxRecords) {
        URL url = getHlApiUrl("ResourceLibrary/GetLibraryDocuments", null);
        JSONObject payload = new JSONObject();
        try {
            // putOpt leaves LibraryKey out when it is null.
            payload.putOpt("LibraryKey", libraryKey);
            // Non-positive limits are widened to 9999 so the request always carries a value.
            if (daysBack > 0) {
                payload.put("DaysBack", daysBack);
            }
            else {
                payload.put("DaysBack", 9999);
            }
            if (maxRecords > 0) {
                payload.put("MaxRecords", maxRecords);
            }
            else {
                payload.put("MaxRecords", 9999);
            }
        }
        catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of member list request: " + e.getMessage());
            return new NetworkResponse(false);
        }
        NetworkResponse result = doAPIRequest(context, url, "post", tenantCode, payload.toString());
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getMyLibraryDocumentsFromAPI(Context context, String tenantCode, int maxRecords) {
        // maxRecords is appended as given, including 0 or negative values.
        URL url = getHlApiUrl("ResourceLibrary/GetMyLibraryDocuments", "maxRecords=" + maxRecords);
        NetworkResponse result = doAPIRequest(context, url, null, tenantCode, null);
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getMyFavoriteLibraryDocumentsFromAPI(Context context, String tenantCode) {
        URL url = getHlApiUrl("ResourceLibrary/GetFavorites", null);
        // doAPIRequest writes a body only when it is non-empty, so "{}" is what gives this POST a
        // JSON body.
        NetworkResponse result = doAPIRequest(context, url, "post", tenantCode, "{}");
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getLibraryListFromAPI(Context context, String tenantCode) {
        // A GET with no parameters.
        URL url = getHlApiUrl("ResourceLibrary/GetLibraryList", null);
        NetworkResponse result = doAPIRequest(context, url, null, tenantCode, null);
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse addLibraryDocumentToFavoritesInAPI(Context context, String tenantCode, String documentKey) {
        // A missing key leaves the query empty, and getHlApiUrl then adds no "?" at all.
        URL url = getHlApiUrl("ResourceLibrary/AddToFavorites", (documentKey == null || documentKey.length() < 1) ? "" : "&documentKey=" + documentKey);
        NetworkResponse result = doAPIRequest(context, url, "post", tenantCode, null);
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse removeLibraryDocumentFromFavoritesInAPI(Context context, String tenantCode, String documentKey) {
        URL url = getHlApiUrl("ResourceLibrary/RemoveFromFavorites", (documentKey == null || documentKey.length() < 1) ? "" : "&documentKey=" + documentKey);
        // The same key rule as adding, sent as a DELETE.
        NetworkResponse result = doAPIRequest(context, url, "delete", tenantCode, null);
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse addLibraryDocumentRecommendationInAPI(Context context, String tenantCode, String documentKey) {
        // Body-less POST; the server decides what an absent key means.
        URL url = getHlApiUrl("ResourceLibrary/RecommendDocument", (documentKey == null || documentKey.length() < 1) ? "" : "&documentKey=" + documentKey);
        NetworkResponse result = doAPIRequest(context, url, "post", tenantCode, null);
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse removeLibraryDocumentRecommendationInAPI(Context context, String tenantCode, String documentKey) {
        // DELETE with the same key rule.
        URL url = getHlApiUrl("ResourceLibrary/DeleteDocumentRecommendation", (documentKey == null || documentKey.length() < 1) ? "" : "&documentKey=" + documentKey);
        NetworkResponse result = doAPIRequest(context, url, "delete", tenantCode, null);
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse createLibraryCommentInAPI(Context context, String tenantCode, String documentKey, String commentBody) {
        // The document key goes in the query and the comment in the body.
        URL url = getHlApiUrl("ResourceLibrary/AddComment", (documentKey == null || documentKey.length() < 1) ? "" : "&documentKey=" + documentKey);
        JSONObject payload = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null comment sends {}.
            payload.put("CommentBody", commentBody);
        }
        catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of comment creation request: " + e.getMessage());
            return new NetworkResponse(false);
        }
        NetworkResponse result = doAPIRequest(context, url, "post", tenantCode, payload.toString());
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse editLibraryCommentInAPI(Context context, String tenantCode, String commentKey, String commentBody) {
        // The comment key is sent as documentCommentKey.
        URL url = getHlApiUrl("ResourceLibrary/UpdateComment", (commentKey == null || commentKey.length() < 1) ? "" : "&documentCommentKey=" + commentKey);
        JSONObject payload = new JSONObject();
        try {
            payload.put("CommentBody", commentBody);
        }
        catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of comment edit request: " + e.getMessage());
            return new NetworkResponse(false);
        }
        NetworkResponse result = doAPIRequest(context, url, "post", tenantCode, payload.toString());
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse deleteLibraryCommentInAPI(Context context, String tenantCode, String commentKey) {
        // DELETE with documentCommentKey in the query and no body.
        URL url = getHlApiUrl("ResourceLibrary/DeleteComment", (commentKey == null || commentKey.length() < 1) ? "" : "&documentCommentKey=" + commentKey);
        NetworkResponse result = doAPIRequest(context, url, "delete", tenantCode, null);
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse createLibraryRelatedLinkInAPI(Context context, String tenantCode, String documentKey, String url) {
        // The parameter named url is the link text to store in the body; the request itself goes
        // to apiUrl.
        URL apiUrl = getHlApiUrl("ResourceLibrary/AddRelatedLink", (documentKey == null || documentKey.length() < 1) ? "" : "&documentKey=" + documentKey);
        JSONObject payload = new JSONObject();
        try {
            payload.put("Url", url);
        }
        catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of related link creation request: " + e.getMessage());
            return new NetworkResponse(false);
        }
        NetworkResponse result = doAPIRequest(context, apiUrl, "post", tenantCode, payload.toString());
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse deleteLibraryRelatedLinkInAPI(Context context, String tenantCode, String linkKey) {
        // DELETE with relatedLinkKey in the query and no body.
        URL url = getHlApiUrl("ResourceLibrary/DeleteRelatedLink", (linkKey == null || linkKey.length() < 1) ? "" : "&relatedLinkKey=" + linkKey);
        NetworkResponse result = doAPIRequest(context, url, "delete", tenantCode, null);
        if (result.success) {
            return new NetworkResponse(true, null, result.data);
        }
        else {
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }




    /*
        Blog requests
    */
    @NonNull
    private NetworkResponse getBlogEntriesFromAPI(Context context, String tenantCode, String groupingType, int maxNum) {
        URL url = null;
        String urlPath = "Blogs/GetBlogEntriesByGrouping";
        String urlQuery = "";

        // groupingType is appended without URL encoding.
        if (groupingType != null && groupingType.length() > 0) {
            urlQuery = "&groupingType=" + groupingType;
        }

        // Example: maxNum 0 with groupingType G gives the query groupingType=G&maxRecords=30 once
        // getHlApiUrl strips the leading &.
        if (maxNum > 0) {
            urlQuery += "&maxRecords=" + maxNum;
        } else {
            urlQuery += "&maxRecords=30";
        }

        url = getHlApiUrl(urlPath, urlQuery);

        // A GET, since no method is given.
        NetworkResponse request = doAPIRequest(context, url, null, tenantCode, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse getBlogEntriesForCommunityFromAPI(Context context, String tenantCode, String communityKey, int maxNum) {
        URL url = null;
        String urlPath = "Blogs/GetLatestEntries";

        url = getHlApiUrl(urlPath, null);

        JSONObject payload = new JSONObject();

        try {
            // A null communityKey is removed by put, leaving no filter in the body.
            payload.put("CommunityKeyFilter", communityKey);
            // IgnoreStaffBlogs false and MaxDaysOld 9999 are fixed for every call.
            payload.put("IgnoreStaffBlogs", false);
            payload.put("MaxDaysOld", 9999);

            // MaxRecords is added only for a positive count.
            if (maxNum > 0) {
                payload.put("MaxRecords", maxNum);
            }
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of request: " + e.getMessage());
            return new NetworkResponse(false);
        }

        String bodyString = payload.toString();

        NetworkResponse request = doAPIRequest(context, url, "post", tenantCode, bodyString);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse addBlogEntryRecommendationInAPI(Context context, String tenantCode, String blogKey) {
        URL url = null;
        String urlPath = "Blogs/RecommendBlog";
        String urlQuery = "";

        // Body-less POST with blogKey in the query; a missing key sends no parameter.
        if (blogKey != null && blogKey.length() > 0) {
            urlQuery += "&blogKey=" + blogKey;
        }

        url = getHlApiUrl(urlPath, urlQuery);
        NetworkResponse request = doAPIRequest(context, url, "post", tenantCode, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse removeBlogEntryRecommendationInAPI(Context context, String tenantCode, String blogKey) {
        URL url = null;
        String urlPath = "Blogs/DeleteBlogRecommendation";
        String urlQuery = "";

        if (blogKey != null && blogKey.length() > 0) {
            // Same key rule, sent as a DELETE.
            urlQuery += "&blogKey=" + blogKey;
        }

        url = getHlApiUrl(urlPath, urlQuery);
        NetworkResponse request = doAPIRequest(context, url, "delete", tenantCode, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse createBlogCommentInAPI(Context context, String tenantCode, String blogKey, String commentText) {
        URL url = null;
        String urlPath = "Blogs/AddComment";
        String urlQuery = "";

        if (blogKey != null && blogKey.length() > 0) {
            urlQuery += "&blogKey=" + blogKey;
        }

        url = getHlApiUrl(urlPath, urlQuery);

        JSONObject payload = new JSONObject();

        try {
            // A null comment text is removed by put, so the body becomes {}.
            payload.put("CommentBody", commentText);
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of comment creation request: " + e.getMessage());
            return new NetworkResponse(false);
        }

        String bodyString = payload.toString();

        NetworkResponse request = doAPIRequest(context, url, "post", tenantCode, bodyString);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse editBlogCommentInAPI(Context context, String tenantCode, String commentKey, String commentText) {
        URL url = null;
        String urlPath = "Blogs/UpdateComment";
        String urlQuery = "";

        if (commentKey != null && commentKey.length() > 0) {
            // The comment key travels as blogCommentKey.
            urlQuery += "&blogCommentKey=" + commentKey;
        }

        url = getHlApiUrl(urlPath, urlQuery);

        JSONObject payload = new JSONObject();

        try {
            payload.put("CommentBody", commentText);
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of comment edit request: " + e.getMessage());
            return new NetworkResponse(false);
        }

        String bodyString = payload.toString();

        NetworkResponse request = doAPIRequest(context, url, "post", tenantCode, bodyString);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse deleteBlogCommentInAPI(Context context, String tenantCode, String commentKey) {
        URL url = null;
        String urlPath = "Blogs/DeleteComment";
        String urlQuery = "";

        if (commentKey != null && commentKey.length() > 0) {
            // DELETE with blogCommentKey in the query.
            urlQuery += "&blogCommentKey=" + commentKey;
        }

        url = getHlApiUrl(urlPath, urlQuery);
        NetworkResponse request = doAPIRequest(context, url, "delete", tenantCode, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse createBlogRelatedLinkInAPI(Context context, String tenantCode, String blogKey, String url) {
        URL apiUrl = null;
        String urlPath = "Blogs/AddRelatedLink";
        String urlQuery = "";

        if (blogKey != null && blogKey.length() > 0) {
            // The blog key goes in the query and the link text in the body.
            urlQuery += "&blogKey=" + blogKey;
        }

        apiUrl = getHlApiUrl(urlPath, urlQuery);

        JSONObject payload = new JSONObject();

        try {
            payload.put("Url", url);
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of related link creation request: " + e.getMessage());
            return new NetworkResponse(false);
        }

        String bodyString = payload.toString();

        NetworkResponse request = doAPIRequest(context, apiUrl, "post", tenantCode, bodyString);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse deleteBlogRelatedLinkInAPI(Context context, String tenantCode, String resourceKey) {
        URL url = null;
        String urlPath = "Blogs/DeleteRelatedLink";
        String urlQuery = "";

        if (resourceKey != null && resourceKey.length() > 0) {
            // The key is sent as relatedResourceKey.
            urlQuery += "&relatedResourceKey=" + resourceKey;
        }

        url = getHlApiUrl(urlPath, urlQuery);

        NetworkResponse request = doAPIRequest(context, url, "delete", tenantCode, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse postBlogEntryInAPI(Context context, String tenantCode, String title, String body, String communityKey, String viewPermissions, String commentPermissions, boolean publishImmediately) {
        // No query parameters; everything goes in the body.
        URL url = getHlApiUrl("Blogs/CreateBlog", null);

        JSONObject payload = new JSONObject();

        try {
            // put removes a key whose value is null, and putOpt skips null values, so every string
            // field is left out of the body when null. PublishImmediately is always sent.
            payload.put("Title", title);
            payload.put("Body", body);
            payload.put("CommunityKey", communityKey);
            payload.putOpt("ViewPermissions", viewPermissions);
            payload.putOpt("CommentPermissions", commentPermissions);
            payload.put("PublishImmediately", publishImmediately);
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of blog post request: " + e.getMessage());
            return new NetworkResponse(false);
        }

        String bodyString = payload.toString();

        NetworkResponse request = doAPIRequest(context, url, "post", tenantCode, bodyString);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse editBlogEntryInAPI(Context context, String tenantCode, String blogKey, String title, String body, String communityKey, String viewPermissions, String commentPermissions) {
        // blogKey is added without the leading & the other calls use; getHlApiUrl handles both
        // forms.
        URL url = getHlApiUrl("Blogs/UpdateBlog", "blogKey=" + blogKey);

        JSONObject payload = new JSONObject();

        try {
            payload.put("Title", title);
            payload.put("Body", body);
            payload.put("CommunityKey", communityKey);
            payload.putOpt("ViewPermissions", viewPermissions);
            payload.putOpt("CommentPermissions", commentPermissions);
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of blog edit request: " + e.getMessage());
            return new NetworkResponse(false);
        }

        String bodyString = payload.toString();

        NetworkResponse request = doAPIRequest(context, url, "post", tenantCode, bodyString);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse publishBlogEntryInAPI(Context context, String tenantCode, String blogKey) {
        // Body-less POST with blogKey in the query.
        URL url = getHlApiUrl("Blogs/PublishBlog", "blogKey=" + blogKey);
        NetworkResponse request = doAPIRequest(context, url, "post", tenantCode, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse deleteBlogEntryInAPI(Context context, String tenantCode, String blogKey) {
        // DELETE with blogKey in the query.
        URL url = getHlApiUrl("Blogs/DeleteBlog", "blogKey=" + blogKey);
        NetworkResponse request = doAPIRequest(context, url, "delete", tenantCode, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    /*
        Discussion requests
    */

    @NonNull
    private NetworkResponse getRecentThreadsFromAPI(Context context, String tenantCode, String discussionKey, Integer maxToRetrieve) {
        URL url = null;
        String urlPath = "Discussions/GetRecentThreads";
        String urlQuery = "";

        if (discussionKey != null && discussionKey.length() > 0) {
            // urlQuery is still empty here, so contains("?") is false and the parameter is added
            // without &.
            urlQuery += urlQuery.contains("?") ? "&discussionKey=" + discussionKey : "discussionKey=" + discussionKey;
        }

        // maxToRetrieve joins with & only when a key is already present; for key D and limit 5 the
        // query is discussionKey=D&maxToRetrieve=5.
        if (maxToRetrieve != null && maxToRetrieve > 0) {
            if (urlQuery.length() == 0) {
                urlQuery += "maxToRetrieve=" + maxToRetrieve;
            } else {
                urlQuery += "&maxToRetrieve=" + maxToRetrieve;
            }
        }

        url = getHlApiUrl(urlPath, urlQuery);

        NetworkResponse request = doAPIRequest(context, url, null, tenantCode, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse getPostsForThreadFromAPI(Context context, String tenantCode, String threadKey) {
        URL url = null;
        String urlPath = "Discussions/GetDiscussionPosts";
        String urlQuery = "";

        if (threadKey != null && threadKey.length() > 0) {
            // The thread key is the only parameter; without it the query is empty.
            urlQuery += "discussionThreadKey=" + threadKey;
        }

        url = getHlApiUrl(urlPath, urlQuery);

        NetworkResponse request = doAPIRequest(context, url, null, tenantCode, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse getDiscussionMessagesFromAPI(Context context, String tenantCode, String discussionKey, Integer maxToRetrieve) {
        URL url = null;
        String urlPath = "Discussions/GetLatestDiscussionPosts";
        String urlQuery = "";

        if (discussionKey != null && discussionKey.length() > 0) {
            // Same building rule as getRecentThreadsFromAPI, against the latest-posts endpoint.
            urlQuery += urlQuery.contains("?") ? "&discussionKey=" + discussionKey : "discussionKey=" + discussionKey;
        }

        if (maxToRetrieve != null && maxToRetrieve > 0) {
            if (urlQuery.length() == 0) {
                urlQuery += "maxToRetrieve=" + maxToRetrieve;
            } else {
                urlQuery += "&maxToRetrieve=" + maxToRetrieve;
            }
        }

        url = getHlApiUrl(urlPath, urlQuery);

        NetworkResponse request = doAPIRequest(context, url, null, tenantCode, null);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    @NonNull
    private NetworkResponse searchDiscussionMessagesFromAPI(Context context, String tenantCode, String discussionKey, String searchText, Integer maxToRetrieve) {
        URL url = null;
        String urlPath = "Discussions/SearchDiscussionPosts";
        // The search text, sort order and optional filters go in a JSON body rather than the
        // query.
        url = getHlApiUrl(urlPath, null);

        JSONObject payload = new JSONObject();

        try {
            // A null search text is removed by put, leaving only the sort fields and filters.
            payload.put("SearchString", searchText);
            payload.put("SortField", "date");
            payload.put("SortOrder", "desc");

            if (discussionKey != null && discussionKey.length() > 0) {
                payload.put("DiscussionKey", discussionKey);
            }

            if (maxToRetrieve != null && maxToRetrieve > 0) {
                payload.put("MaxToRetrieve", maxToRetrieve);
            }
        } catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of discussion post request: " + e.getMessage());
            return new NetworkResponse(false);
        }

        String bodyString = payload.toString();

        NetworkResponse request = doAPIRequest(context, url, "post", tenantCode, bodyString);

        if (request.success) {
            return new NetworkResponse(true, null, request.data);
        } else if (request.message != null) {
            return new NetworkResponse(false, request.message);
        } else {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        }
    }

    /**
     * Shared parser for the post lists: returns null when the reply is not a JSON array, otherwise
     * a list with one DiscussionMessage per element that parses.
     */
    private ArrayList<DiscussionMessage> parseDiscussionMessagesFromResponseData(Object data) {
        ArrayList<DiscussionMessage> messages = new ArrayList<>();
        String responseBody = "";

        try {
            // A failed cast leaves "", which fails the array parse below and yields null.
            responseBody = (String) data;
        } catch (Exception ignored) {

        }

        JSONArray records = null;

        try {
            records = new JSONArray(responseBody);
        } catch (JSONException e) {
            Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
            if(e.getMessage() == null) {
                e.printStackTrace();
            }
        }

        // null tells the caller the reply could not be read at all, as opposed to an empty list.
        if (records == null) {
            return null;
        }

        if (records.length() > 0) {
            for (int j = 0; j < records.length(); j++) {
                try {
                    // A non-object element throws and is skipped by the outer catch.
                    JSONObject eachRecord = records.getJSONObject(j);

                    // Primary details
                    JSONObject author = eachRecord.optJSONObject("Author");
                    // ContactsWhoRecommend is optional; only the ContactKey of each entry is kept.
                    JSONArray likers = eachRecord.optJSONArray("ContactsWhoRecommend");

                    String authorContactKey = "";
                    String authorDisplayName = "";
                    String authorPictureUrl = "";
                    String discussionThreadKey = "";
                    String messageBodyText = "";
                    String messageBodyTextWithoutHtml = "";
                    String messageDiscussionKey = "";
                    String messageDiscussionName = "";
                    String messageKey = "";
                    String messageDateString = "";
                    String messageSubject = "";
                    String messageStatus = "";
                    ArrayList<String> likedByContactKeys = new ArrayList<>();
                    boolean messageIsPinned = false;
                    boolean authorIsCompany = false;
                    boolean messageIsAnswer = false;

                    // Pull out author details
                    if (author != null) {
                        // Author is optional; without it the author fields stay "" and the flag
                        // false.
                        authorContactKey = author.optString("ContactKey");
                        authorDisplayName = author.optString("DisplayName");

                        // Prefer the large picture when one is given
                        if (author.has("LargePictureUrl") && author.opt("LargePictureUrl") != null && author.optString("LargePictureUrl").length() > 0) {
                            authorPictureUrl = author.optString("LargePictureUrl");
                        } else {
                            authorPictureUrl = author.optString("PictureUrl");
                        }

                        if (author.has("IsCompany") && author.opt("IsCompany") != null && author.optString("IsCompany").length() > 0) {
                            authorIsCompany = author.optBoolean("IsCompany");
                        }

                        // Protocol-relative picture URLs get an explicit scheme
                        if (authorPictureUrl.startsWith("//")) {
                            authorPictureUrl = "http:" + authorPictureUrl;
                        }
                    }

                    // Pull out key data
                    discussionThreadKey = eachRecord.optString("DiscussionThreadKey");
                    messageBodyText = eachRecord.optString("Body"); // This is the body with HTML
                    messageBodyTextWithoutHtml = eachRecord.optString("BodyWithoutMarkup"); // This is the body without any HTML
                    messageDiscussionKey = eachRecord.optString("DiscussionKey"); // This is the discussion to which the message has been posted
                    messageDiscussionName = eachRecord.optString("DiscussionName");
                    // DiscussionPostKey becomes the message key.
                    messageKey = eachRecord.optString("DiscussionPostKey");
                    messageDateString = eachRecord.optString("DatePosted");
                    messageSubject = eachRecord.optString("Subject");
                    messageStatus = eachRecord.optString("MessageStatus");
                    // Pinned and IsAnswer default to false when absent.
                    messageIsPinned = eachRecord.optBoolean("Pinned", false);
                    messageIsAnswer = eachRecord.optBoolean("IsAnswer", false);

                    // Pull out records of likers
                    if (likers != null) {
                        for(int k = 0; k < likers.length(); k++) {
                            // getJSONObject throws for a non-object liker, and that exception
                            // reaches the outer catch, which drops the whole message.
                            JSONObject liker = likers.getJSONObject(k);
                            String likerContactKey = liker.optString("ContactKey");

                            // Likers with no contact key are not counted.
                            if(likerContactKey != null && likerContactKey.length() > 0) {
                                likedByContactKeys.add(likerContactKey);
                            }
                        }
                    }

                    // Build attachment links; a missing attachment list leaves them empty
                    String attachmentText = "";

                    try {
                        JSONArray attachments = eachRecord.getJSONArray("Attachments");

                        for(int m = 0; m < attachments.length(); m++) {
                            try {
                                // A bad attachment is logged and skipped while the rest are still
                                // added.
                                JSONObject attachment = attachments.getJSONObject(m);

                                // Each value is HTML-escaped before it is placed in markup, so
                                // quotes and angle brackets appear as entities.
                                String attachmentIconUrl = TextUtils.htmlEncode(attachment.optString("IconUrl"));
                                String attachmentDownloadUrl = TextUtils.htmlEncode(attachment.optString("DownloadUrl"));
                                String attachmentFileName = TextUtils.htmlEncode(attachment.optString("FileName"));

                                // Per attachment: an icon image linked to the download, two
                                // spaces, then the file name linked to the same URL, then a line
                                // break.
                                attachmentText += "<a href=\"" + attachmentDownloadUrl + "\"><img src=\"" + attachmentIconUrl + "\" align=\"middle\"></a>  ";
                                attachmentText += "<a href=\"" + attachmentDownloadUrl + "\">";
                                attachmentText += attachmentFileName;
                                attachmentText += "</a><br>";
                            } catch(JSONException e) {
                                Log.v("NetworkManager", "Unable to parse attachment: " + e.getMessage());
                            }
                        }
                    } catch (JSONException ignored) {
                    }

                    // A missing or unparsable date becomes the current time.
                    DateTime messageDate = parseISO8601DateTime(messageDateString);

                    DiscussionMessage message = new DiscussionMessage(messageKey, discussionThreadKey, messageSubject, messageDate, messageBodyText, messageBodyTextWithoutHtml, attachmentText, authorDisplayName, authorPictureUrl, authorContactKey, messageDiscussionName, messageDiscussionKey, messageStatus, messageIsPinned, authorIsCompany, messageIsAnswer, likedByContactKeys);
                    messages.add(message);
                } catch (JSONException e) {
                    Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                }
            }
        }

        // May be empty when the array held no usable elements.
        return messages;
    }

    /*
     * Manage communication with the REST API
     */
    @NonNull
    private NetworkResponse postDiscussionMessageInAPI(Context context, String tenantCode, String subject, String body, String discussionKey, String discussionMessageKey, Boolean sendToAuthorPrivately)
    {
        // The target endpoint and body keys depend on whether this is a reply or a new post.
        URL url;
        String HTTPmethod = "post";
        // The initial value is always replaced by the JSON text before use.
        String jsonBody = "body";
        JSONObject json = new JSONObject();

        // A non-empty message key marks a reply; a null sendToAuthorPrivately counts as false.
        if(discussionMessageKey!=null && discussionMessageKey.length()>0) {
            // if a discussionPostKey is supplied, it is a reply to that post
            if(sendToAuthorPrivately==null || !sendToAuthorPrivately)
            {
                // if it is to the group
                url = getHlApiUrl("Discussions/ReplyToDiscussion", null);
            }
            else
            {
                // if it is to just the author
                url = getHlApiUrl("Discussions/SendMessageToDiscussionPostAuthor", null);
            }
            try{
                // Replies identify the parent post by DiscussionPostKey.
                json.put("DiscussionPostKey", discussionMessageKey);
                json.put("Subject", subject);
                json.put("Body", body);
            }catch(Exception ex){
                Log.e("NetworkManager", "Unable to generate body of discussion post request: "+ex.getMessage());
                return new NetworkResponse(false);
            }
        }
        else
        {
            // if no discussionPostKey is provided, this is a new post to the group
            url = getHlApiUrl("Discussions/PostToDiscussion", null);
            try{
                // New posts identify the discussion by DiscussionKey instead.
                json.put("DiscussionKey", discussionKey);
                json.put("Subject", subject);
                json.put("Body", body);
            }catch(Exception ex){
                Log.e("NetworkManager", "Unable to generate body of discussion post request: "+ex.getMessage());
                return new NetworkResponse(false);
            }
        }

        // Both branches send the same three fields, differing only in the key field.
        jsonBody = json.toString();
        NetworkResponse nr = doAPIRequest(context, url, HTTPmethod, tenantCode, jsonBody);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getMentionsFromAPI(Context context, String tenantCode, String searchTerms)
    {
        // searchTerms is URL-encoded before it goes into the query. The POST carries no body.
        try{searchTerms = URLEncoder.encode(searchTerms, "UTF-8");}catch(Exception ex){}
        // The encoded terms follow searchText= directly.
        URL url = getHlApiUrl("Contacts/SearchContactsForMentions","searchText="+searchTerms);
        // The method is given as "POST"; doAPIRequest upper-cases whatever is passed, so the case
        // does not matter.
        NetworkResponse nr = doAPIRequest(context, url, "POST", tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse addDiscussionPostRecommendationInAPI(Context context, String tenantCode, String discussionPostKey)
    {
        // Body-less POST with discussionPostKey in the query when present.
        URL url = getHlApiUrl("Discussions/RecommendDiscussionPost", ((discussionPostKey!=null && discussionPostKey.length()>0) ? "&discussionPostKey="+discussionPostKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "post", tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse removeDiscussionPostRecommendationInAPI(Context context, String tenantCode, String discussionPostKey)
    {
        // DELETE with discussionPostKey in the query when present.
        URL url = getHlApiUrl("Discussions/DeleteDiscussionPostRecommendation", ((discussionPostKey!=null && discussionPostKey.length()>0) ? "&discussionPostKey="+discussionPostKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "delete", tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse discussionMessageToggleBestAnswerInAPI(Context context, String tenantCode, String discussionPostKey)
    {
        // Body-less POST with discussionPostKey in the query when present.
        URL url = getHlApiUrl("Discussions/ToggleBestAnswer", ((discussionPostKey!=null && discussionPostKey.length()>0) ? "&discussionPostKey="+discussionPostKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "post", tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getContactsFromAPI(Context context, String tenantCode)
    {
        // A GET with no parameters.
        URL url = getHlApiUrl("Contacts/GetMyContacts", null);
        NetworkResponse nr = doAPIRequest(context, url, null, tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getDirectoryResultsFromAPI(Context context, String tenantCode, String searchTerms, boolean searchAllAddresses, String memberStatus, boolean searchOnlyCompanies, boolean useResultPermissionsOverrides, String topLevelContactStatusCode, boolean includeMiddleName, boolean limitToAcceptedTerms)
    {
        // If encoding fails the raw text is kept; a null searchTerms throws inside encode, is
        // swallowed, and the searchTerms parameter is then left out.
        try{searchTerms = URLEncoder.encode(searchTerms, "UTF-8");}catch(Exception ex){}
        String params = "";
        // When searchTerms is empty the string starts with &, which getHlApiUrl strips.
        params += (searchTerms!=null && searchTerms.length()>0) ? "searchTerms="+searchTerms : "";
        params += "&searchAllAddresses="+searchAllAddresses;
        params += (memberStatus!=null && memberStatus.length()>0) ? "&memberStatus="+memberStatus : "";
        params += "&searchOnlyCompanies="+searchOnlyCompanies;
        // The permission-override flag is sent under the name overrideOptOut.
        params += "&overrideOptOut="+useResultPermissionsOverrides;
        // The top-level status code filter is sent as contactStatusCode.
        params += (topLevelContactStatusCode!=null && topLevelContactStatusCode.length()>0) ? "&contactStatusCode="+topLevelContactStatusCode : "";
        params += "&includeMiddleName="+includeMiddleName;
        params += "&limitToAcceptedTerms="+limitToAcceptedTerms;

        URL url = getHlApiUrl("Contacts/SearchContacts", params);
        NetworkResponse nr = doAPIRequest(context, url, null, tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getAnnouncementsFromAPI(Context context, String tenantCode, String filteredTypes, Boolean showTypeless, String communityKey, String microsite, String sortOrder, Integer maxResults)
    {
        String params = "";
        params += (filteredTypes!=null && filteredTypes.length()>0) ? "announcementTypeFilter="+filteredTypes : "";
        // showTypeless is unboxed here, so it must not be null; when no type filter was added the
        // query starts with &, which getHlApiUrl strips.
        params += "&includeAnnouncementsWithNoType="+(showTypeless ? "true" : "false");
        params += (communityKey!=null && communityKey.length()>0) ? "&communityKey="+communityKey : "";
        params += (microsite!=null && microsite.length()>0) ? "&micrositeGroupTypeRouteDesignKey="+microsite : "";
        params += (sortOrder!=null && sortOrder.length()>0) ? "&sortOrder="+sortOrder : "";
        // maxResults is sent whenever it is non-null, including 0 or negative values.
        params += (maxResults!=null) ? "&maxResults="+maxResults : "";
        URL url = getHlApiUrl("Announcements/GetAnnouncements", params);
        NetworkResponse nr = doAPIRequest(context, url, null, tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getEventsFromAPI(Context context, String tenantCode, Integer maxItems)
    {
        // maxRecords is sent only for a positive count.
        URL url = getHlApiUrl("Events/GetUpcoming", ((maxItems!=null && maxItems>0) ? "&maxRecords="+maxItems : ""));
        NetworkResponse nr = doAPIRequest(context, url, null, tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    private NetworkResponse getVolunteerOpportunitiesFromAPI(Context context, String tenantCode)
    {
        // A GET with no parameters.
        URL url = getHlApiUrl("Volunteer/GetVolunteerOpportunityList", null);
        NetworkResponse nr = doAPIRequest(context, url, null, tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    private NetworkResponse volunteerForOpportunityInAPI(Context context, String tenantCode, String volunteerOpportunityKey, String comments)
    {
        // Only comments is URL-encoded; the key is appended as given. A null comments value throws
        // inside encode, is swallowed, and the text "null" is then sent.
        try{comments = URLEncoder.encode(comments, "UTF-8");}catch(Exception ex){}
        URL url = getHlApiUrl("Volunteer/VolunteerForOpportunity", "volunteerOpportunityKey="+volunteerOpportunityKey+"&comments="+comments);
        NetworkResponse nr = doAPIRequest(context, url, "post", tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    private NetworkResponse withdrawFromOpportunityInAPI(Context context, String tenantCode, String volunteerOpportunityKey, String comments)
    {
        try{comments = URLEncoder.encode(comments, "UTF-8");}catch(Exception ex){}
        // Same query building as volunteering, sent as a DELETE.
        URL url = getHlApiUrl("Volunteer/WithdrawFromOpportunity", "volunteerOpportunityKey="+volunteerOpportunityKey+"&comments="+comments);
        NetworkResponse nr = doAPIRequest(context, url, "delete", tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getInboxMessagesFromAPI(Context context, String tenantCode, Integer firstRecord, Integer maxRecords, boolean getSentItems)
    {
        String params = "";
        // Both paging values are sent only when positive, each prefixed with &.
        params += (firstRecord!=null && firstRecord>0) ? "&firstRecord="+firstRecord : "";
        params += (maxRecords!=null && maxRecords>0) ? "&maxRecords="+maxRecords : "";
        URL url = getSentItems ? getHlApiUrl("Messaging/GetSentMessages", params) :  getHlApiUrl("Messaging/GetInboxMessages", params);
        NetworkResponse nr = doAPIRequest(context, url, null, tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse markInboxMessageAsReadInAPI(Context context, String tenantCode, String messageKey) {
        // Body-less POST with messageKey in the query when present.
        URL url = getHlApiUrl("Messaging/MarkMessageAsRead", ((messageKey!=null && messageKey.length()>0) ? "&messageKey="+messageKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "post", tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    private NetworkResponse sendInboxMessageInAPI(Context context, String tenantCode, String subject, String body, String contactKey, String messageKey) {
        URL url;
        String HTTPmethod = "post";
        // The initial value is always replaced by the JSON text before use.
        String jsonBody = "body";
        JSONObject json = new JSONObject();
        try{
            // A reply takes precedence when both keys are given: the contact key is then ignored.
            if(messageKey!=null && messageKey.length()>0) {
                // if a message is supplied, it is a reply to that message
                url = getHlApiUrl("Messaging/ReplyToMessage", null);
                json.put("MailboxMessageKey", messageKey);
            }
            else if(contactKey!=null && contactKey.length()>0) {
                // if no message is provided, this is a new message to the contactKey
                url = getHlApiUrl("Messaging/SendMessageToContact", null);
                json.put("ContactKey", contactKey);
            }else{
                // With neither key no request is made.
                return new NetworkResponse(false, "MessageKey or ContactKey are required");
            }
            // Subject and body are added in both cases; put removes them when null.
            json.put("Subject", subject);
            json.put("Body", body);
        }catch(JSONException ex){
            return new NetworkResponse(false, "Unable to package message into JSON");
        }
        jsonBody = json.toString();

        NetworkResponse nr = doAPIRequest(context, url, HTTPmethod, tenantCode, jsonBody);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    private NetworkResponse deleteInboxMessagesInAPI(Context context, String tenantCode, ArrayList<String> mailboxMessageKeys) {
        URL url;
        String HTTPmethod = "post";
        String jsonBody;
        JSONArray json = new JSONArray();
        if(mailboxMessageKeys!=null && mailboxMessageKeys.size()>0) {
            url = getHlApiUrl("Messaging/DeleteMessages", null);
            // Keys are added as strings in list order; duplicates are sent as they are.
            for(String key : mailboxMessageKeys)
                json.put(key);
        }else{
            return new NetworkResponse(false, "MessageKeys is required");
        }
        jsonBody = json.toString();

        NetworkResponse nr = doAPIRequest(context, url, HTTPmethod, tenantCode, jsonBody);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    private NetworkResponse getFriendRequestsFromAPI(Context context, String tenantCode, boolean getSentItems) {
        // Two separate endpoints for sent and received pending requests.
        URL url = getSentItems ? getHlApiUrl("Friends/GetPendingSentFriendRequests", null) : getHlApiUrl("Friends/GetPendingReceivedFriendRequests", null);
        NetworkResponse nr = doAPIRequest(context, url, null, tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse acceptFriendRequestInAPI(Context context, String tenantCode, String friendRequestRecordKey) {
        // Body-less POST with friendRequestRecordKey in the query when present.
        URL url = getHlApiUrl("Friends/AcceptFriendRequest", ((friendRequestRecordKey!=null && friendRequestRecordKey.length()>0)? "&friendRequestRecordKey="+friendRequestRecordKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "post", tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    private NetworkResponse rejectFriendRequestInAPI(Context context, String tenantCode, String friendRequestRecordKey) {
        // Same shape as accepting, against the reject endpoint.
        URL url = getHlApiUrl("Friends/RejectFriendRequest", ((friendRequestRecordKey!=null && friendRequestRecordKey.length()>0)? "&friendRequestRecordKey="+friendRequestRecordKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "post", tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    private NetworkResponse sendFriendRequestInAPI(Context context, String tenantCode, String contactKey) {
        // Body-less POST with contactKey in the query when present.
        URL url = getHlApiUrl("Friends/PostFriendRequest", ((contactKey!=null && contactKey.length()>0)? "&contactKey="+contactKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "post", tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    private NetworkResponse unfriendInAPI(Context context, String tenantCode, String contactKey) {
        // Body-less POST with contactKey in the query when present.
        URL url = getHlApiUrl("Friends/UnFriend", ((contactKey!=null && contactKey.length()>0)? "&contactKey="+contactKey : ""));
        NetworkResponse nr = doAPIRequest(context, url, "post", tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    private NetworkResponse getCommunityInvitationsFromAPI(Context context, String tenantCode) {
        // A GET with no parameters.
        URL url = getHlApiUrl("Communities/GetMyCommunityInvitations", null);
        NetworkResponse nr = doAPIRequest(context, url, null, tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse acceptCommunityInvitationInAPI(Context context, String tenantCode, String communityInvitationKey) {
        URL url = getHlApiUrl("Communities/AcceptInvitation", null);
        String HTTPmethod = "post";
        String jsonBody;
        JSONObject json = new JSONObject();
        try{
            // A null key makes put remove the field, so the body becomes {} rather than failing
            // here.
            json.put("CommunityInvitationKey", communityInvitationKey);
        }catch(Exception ex){
            Log.e("NetworkManager", "Invalid community invitation key: "+communityInvitationKey);
            return new NetworkResponse(false);
        }
        jsonBody = json.toString();

        NetworkResponse nr = doAPIRequest(context, url, HTTPmethod, tenantCode, jsonBody);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse rejectCommunityInvitationInAPI(Context context, String tenantCode, String communityInvitationKey) {
        // DELETE with the key in the query when present.
        URL url = getHlApiUrl("Communities/RejectInvitation", ((communityInvitationKey!=null && communityInvitationKey.length()>0)? "&communityInvitationKey="+communityInvitationKey : ""));
        String HTTPmethod = "delete";
        NetworkResponse nr = doAPIRequest(context, url, HTTPmethod, tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse subscribeToDiscussionInAPI(Context context, String tenantCode, String discussionKey) {
        URL url = getHlApiUrl("Discussions/UpdateSubscription", null);
        String HTTPmethod = "post";
        String jsonBody;
        JSONObject json = new JSONObject();
        // DiscussionKey is removed by put when null; SubscriptionType and Email are fixed values.
        try{json.put("DiscussionKey", discussionKey);
            json.put("SubscriptionType", "Ne");
            json.put("Email", "");
            jsonBody = json.toString();
        }catch(Exception ex){
            return new NetworkResponse(false,"Unable to create JSON package: "+ex.getMessage());
        }

        NetworkResponse nr = doAPIRequest(context, url, HTTPmethod, tenantCode, jsonBody);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    @NonNull
    private NetworkResponse getCodeOfConductFromAPI(Context context, String tenantCode) {
        // A GET with no parameters; the reply is read by both getCodeOfConduct and
        // checkIfCodeOfConductIsRequired.
        URL url = getHlApiUrl("System/GetCodeOfConduct", null);
        NetworkResponse nr = doAPIRequest(context, url, null, tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    @NonNull
    private NetworkResponse acceptCodeOfConductInAPI(Context context, String tenantCode) {
        // Body-less POST; the reply is checked for [true] by acceptCodeOfConduct.
        URL url = getHlApiUrl("Contacts/AcceptCodeOfConduct", null);
        NetworkResponse nr = doAPIRequest(context, url, "post", tenantCode, null);

        if (nr.success) {
            return new NetworkResponse(true, null, nr.data);
        } else {
            if (nr.message != null) {
                return new NetworkResponse(false, nr.message);
            } else {
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }


    /**
     * Registers this device with the push gateway. tenantCode is sent in the body and also
     * picks the auth token in doAPIRequest. Success needs a 200/201/202/204 reply and a JSON body
     * whose "success" is 1.
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    private NetworkResponse registerForNotificationsInAPI(Context context, String tenantCode, String contactKey, int badgeNumber, boolean isBrandedSolution, String deviceIdentifier) {
        URL url = null;

        //get url
        try {
            // The address goes through Tools.serviceUrl, as every endpoint in this class does.
            url = new URL(Tools.serviceUrl("https://push-gateway.example/Device/Register"));
        }
        catch (MalformedURLException malEx) {
            //this shouldn't happen; fail the request if it does
            Log.e("NetworkManager", "Malformed URL: " + malEx.getMessage());
            return new NetworkResponse(false);
        }

        //build and send the request
        JSONObject jsonRequestObj = new JSONObject();
        try {
            jsonRequestObj.put("tenantCode", tenantCode);
            jsonRequestObj.put("contactKey", contactKey);
            // The token comes from getDeviceToken, which yields "" when no registration ID is
            // stored yet and starts the registration service in that case.
            jsonRequestObj.put("deviceToken", getDeviceToken(context));
            // Numbers and booleans are sent as strings; badgeNumber 3 becomes "3" and isBranded
            // true becomes "true".
            jsonRequestObj.put("badgeNumber", String.valueOf(badgeNumber));
            jsonRequestObj.put("isBranded", String.valueOf(isBrandedSolution));
            // The platform and skip flag are fixed values.
            jsonRequestObj.put("platform", "android-gcm");
            jsonRequestObj.put("skipRegistration", "false");
            jsonRequestObj.put("deviceIdentifier", deviceIdentifier);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to build request body: " + ex.getMessage());
            if (ex.getMessage() == null) ex.printStackTrace();
            return new NetworkResponse(false);
        }

        // Goes through doAPIRequest, so the tenant's token headers are sent and a missing token
        // fails with ErrorSessionExpired.
        NetworkResponse networkResponse = doAPIRequest(context, url, "post", tenantCode, jsonRequestObj.toString());

        if (networkResponse.success) {
            try {
                String responseString = (String)networkResponse.data;
                JSONObject jsonObj = new JSONObject(responseString);
                // optInt accepts 1 or "1"; a missing success field gives 0 and counts as failure.
                if (jsonObj.optInt("success") == 1) {
                    return networkResponse;
                }
                else {
                    Log.e("NetworkManager", "Device registration failed: [" + jsonObj.optString("status code") + "] " + jsonObj.optString("error"));
                    // A rejected registration returns no message, so the public wrapper
                    // substitutes ErrorServiceUnavailable.
                    return new NetworkResponse(false);
                }
            }
            catch (Exception ex) {
                Log.e("NetworkManager", "Unable to parse response");
                return new NetworkResponse(false);
            }
        }
        else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Removes this device from the push gateway. Unlike registration, the body has no tenant code,
     * and tenantCode only picks the auth token.
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    private NetworkResponse unregisterForNotificationsInAPI(Context context, String tenantCode, String contactKey) {
        // Built like registration, but the body names only the contact and device.
        URL url = null;

        //get url
        try {
            url = new URL(Tools.serviceUrl("https://push-gateway.example/Device/Remove"));
        }
        catch (MalformedURLException malEx) {
            //this shouldn't happen; fail the request if it does
            Log.e("NetworkManager", "Malformed URL: " + malEx.getMessage());
            return new NetworkResponse(false);
        }

        //build and send the request
        JSONObject jsonRequestObj = new JSONObject();
        try {
            jsonRequestObj.put("contactKey", contactKey);
            // The same stored registration ID is sent, so it has to match the one used when
            // registering.
            jsonRequestObj.put("deviceToken", getDeviceToken(context));
            // The skip flag is sent as the string "false".
            jsonRequestObj.put("skipUnregistration", "false");
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to build request body: " + ex.getMessage());
            if (ex.getMessage() == null) ex.printStackTrace();
            return new NetworkResponse(false);
        }

        NetworkResponse networkResponse = doAPIRequest(context, url, "post", tenantCode, jsonRequestObj.toString());

        if (networkResponse.success) {
            try {
                String responseString = (String)networkResponse.data;
                JSONObject jsonObj = new JSONObject(responseString);
                // Same success rule as registration: the reply's success field must be 1.
                if (jsonObj.optInt("success") == 1) {
                    return networkResponse;
                }
                else {
                    Log.e("NetworkManager", "Device unregistration failed: [" + jsonObj.optString("status code") + "] " + jsonObj.optString("error"));
                    return new NetworkResponse(false);
                }
            }
            catch (Exception ex) {
                Log.e("NetworkManager", "Unable to parse response");
                return new NetworkResponse(false);
            }
        }
        else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Subscribes this contact to push notices for one discussion; the reply counts as success when
     * its text contains "Success" anywhere, without parsing.
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    private NetworkResponse registerForCommunityNotificationsInAPI(Context context, String tenantCode, String contactKey, String discussionKey, String subscriptionOption) {
        URL url = null;

        //get url
        try {
            url = new URL(Tools.serviceUrl("https://push-gateway.example/Subscription"));
        }
        catch (MalformedURLException malEx) {
            //this shouldn't happen; fail the request if it does
            Log.e("NetworkManager", "Malformed URL: " + malEx.getMessage());
            return new NetworkResponse(false);
        }

        //build and send the request
        JSONObject jsonRequestObj = new JSONObject();
        try {
            // Body keys are capitalized here, unlike the lower-case keys of the device
            // registration body.
            jsonRequestObj.put("TenantCode", tenantCode);
            jsonRequestObj.put("ContactKey", contactKey);
            jsonRequestObj.put("DiscussionKey", discussionKey);
            jsonRequestObj.put("SubscriptionOption", subscriptionOption);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to build request body: " + ex.getMessage());
            if (ex.getMessage() == null) ex.printStackTrace();
            return new NetworkResponse(false);
        }

        NetworkResponse networkResponse = doAPIRequest(context, url, "post", tenantCode, jsonRequestObj.toString());

        if (networkResponse.success) {
            try {
                String responseString = (String)networkResponse.data;
                // A plain substring test: the text only has to contain "Success" somewhere.
                if (responseString.contains("Success")) {
                    return networkResponse;
                }
                else {
                    Log.e("NetworkManager", "Device registration failed");
                    return new NetworkResponse(false);
                }
            }
            catch (Exception ex) {
                Log.e("NetworkManager", "Unable to parse response");
                return new NetworkResponse(false);
            }
        }
        else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Queries the subscription for one contact and discussion; the reply counts as success when
     * its text contains "SubscriptionOption".
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    private NetworkResponse getCommunityNotificationStatusInAPI(Context context, String tenantCode, String contactKey, String discussionKey) {
        URL url = null;
        String getVars = "";

        //build query string
        if (contactKey != null && contactKey.length() > 0) {
            // getVars starts empty, so ContactKey opens with ? and DiscussionKey then joins with
            // &; keys C and D give ?ContactKey=C&DiscussionKey=D after the Subscription/ path.
            getVars += (getVars.contains("?") ? "&ContactKey=" : "?ContactKey=") + contactKey;
        }
        if (discussionKey != null && discussionKey.length() > 0) {
            getVars += (getVars.contains("?") ? "&DiscussionKey=" : "?DiscussionKey=") + discussionKey;
        }

        //get url
        try {
            // The query is built here rather than through getHlApiUrl because this is a different
            // service.
            url = new URL(Tools.serviceUrl("https://push-gateway.example/Subscription/" + getVars));
        }
        catch (MalformedURLException malEx) {
            // On a malformed URL url stays null and doAPIRequest then throws
            // IllegalArgumentException to the caller.
            malEx.printStackTrace();
        }

        //make the request
        NetworkResponse networkResponse = doAPIRequest(context, url, "get", tenantCode, null);

        if (networkResponse.success) {
            try {
                String responseString = (String)networkResponse.data;
                // Only the presence of the text is checked; the caller parses the value.
                if (responseString.contains("SubscriptionOption")) {
                    return networkResponse;
                }
                else {
                    Log.e("NetworkManager", "Call for subscription status failed");
                    return new NetworkResponse(false);
                }
            }
            catch (Exception ex) {
                Log.e("NetworkManager", "Unable to parse response");
                return new NetworkResponse(false);
            }
        }
        else {
            if (networkResponse.message != null) {
                return new NetworkResponse(false, networkResponse.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Unauthenticated GET for external feeds: it sends no headers, reads the whole body as UTF-8,
     * and counts 200, 201, 202 and 204 as success.
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    private NetworkResponse doHttpGet(Context context, URL url) {
        // Fails fast instead of letting openConnection throw a NullPointerException.
        if (url == null) {
            throw new IllegalArgumentException("Cannot perform network request: URL is required.");
        }

        BufferedInputStream in = null;
        HttpURLConnection connection = null;
        String responseString = null;
        // -1 marks that no status was read.
        int responseCode = -1;
        try {
            // setDoInput is the default, so this is a plain GET.
            connection = (HttpURLConnection)url.openConnection();

            connection.setDoInput(true);
            in = new BufferedInputStream(connection.getInputStream());
            // getInputStream throws for error statuses, so responseString stays null and the
            // method falls through to the final generic error.
            responseString = readStream(in, "UTF-8");
            // Read after the body, which is already fully buffered.
            responseCode = connection.getResponseCode();
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Exception caught while attempting to open connection for HTTP GET: " + ex.getMessage());
            if (ex.getMessage() == null) ex.printStackTrace();
        }
        finally {
            //always disconnect when done
            if (connection != null) {
                // Disconnect runs on every path, including failures.
                connection.disconnect();
            }
        }

        if (responseString != null) {
            // Only these four codes are success; any other code that still produced a body is
            // reported as ErrorServiceUnavailable.
            if (responseCode == 200 || responseCode == 202 || responseCode == 204 || responseCode == 201) {
                //valid response; try to parse the response string
                try {
                    // An empty body is still success, just without data.
                    if (responseString.length() > 0) {
                        return new NetworkResponse(true, null, responseString);
                    }
                    else {
                        return new NetworkResponse(true);
                    }
                }
                catch (Exception ex) {
                    Log.w("NetworkManager", "Request returned OK, but couldn't parse the response: " + ex.getMessage());
                    if (ex.getMessage() == null) ex.printStackTrace();
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            }
            else {
                Log.e("NetworkManager", "Received unknown status code (" + responseCode + "); request failed.");
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }

        // Reached when the connection or read failed.
        return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
    }

    /**
     * Unauthenticated request that adds no token headers; it sends a JSON body only for "post"
     * with non-empty text.
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    private NetworkResponse doHttpPost(Context context, URL url, String requestMethod, String jsonString) {
        if (url == null) {
            throw new IllegalArgumentException("Cannot perform network request: URL is required.");
        }

        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        HttpURLConnection connection = null;
        String responseString = null;
        int responseCode = -1;
        try {
            connection = (HttpURLConnection)url.openConnection();

            connection.setDoInput(true);
            // setDoOutput(true) is set even without a body; on this platform that makes the
            // default method POST rather than GET.
            connection.setDoOutput(true);

            // DELETE and PUT are set explicitly; POST is set only when a body is present, and any
            // other value keeps the default.
            if (requestMethod.equalsIgnoreCase("delete")) {
                connection.setRequestMethod("DELETE");
            }
            else if (requestMethod.equalsIgnoreCase("put")) {
                connection.setRequestMethod("PUT");
            }

            // The JSON headers are added only together with a body.
            if (jsonString != null && jsonString.length() > 0 && requestMethod.equalsIgnoreCase("post")) {
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                // Chunk length 0 asks for the default chunk size, so the body length need not be
                // known in advance.
                connection.setChunkedStreamingMode(0);
                out = new BufferedOutputStream(connection.getOutputStream());
                // The body is written as UTF-8 bytes.
                out.write(jsonString.getBytes("UTF-8"));
                out.flush();
                out.close();
            }

            in = new BufferedInputStream(connection.getInputStream());
            // A non-2xx reply makes getInputStream throw, leaving responseString null.
            responseString = readStream(in, "UTF-8");
            responseCode = connection.getResponseCode();
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Exception caught while attempting to open connection for HTTP POST: " + ex.getMessage());
            if (ex.getMessage() == null) ex.printStackTrace();
        }
        finally {
            //always disconnect when done
            if (connection != null) {
                connection.disconnect();
            }
        }

        // A body was read, so only the status decides the outcome.
        if (responseString != null) {
            if (responseCode == 200 || responseCode == 202 || responseCode == 204 || responseCode == 201) {
                //valid response
                //try to parse the response string
                try {
                    if (responseString.length() > 0) {
                        return new NetworkResponse(true, null, responseString);
                    }
                    else {
                        return new NetworkResponse(true);
                    }
                }
                catch (Exception ex) {
                    Log.w("NetworkManager", "Request returned OK, but couldn't parse the response: " + ex.getMessage());
                    if (ex.getMessage() == null) ex.printStackTrace();
                    return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            }
            else {
                Log.e("NetworkManager", "Received unknown status code (" + responseCode + "); request failed.");
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }

        // Reached when the connection or read failed before a body was read.
        return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
    }

    /**
     * Authenticated request. The token is looked up by tenantCode and refreshed before use. With
     * no stored token it returns ErrorSessionExpired without touching the network.
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    private NetworkResponse doAPIRequest(Context context, URL url, String requestMethod, String tenantCode, String postBody) {
        // Fails fast instead of letting openConnection throw a NullPointerException.
        if (url == null) {
            throw new IllegalArgumentException("Cannot perform network request: URL is required.");
        }

        // Tokens are stored per tenant; tenantCode selects which one.
        AuthToken doAPIAuthToken = PreferencesManager.getAuthToken(context, tenantCode);
        if (doAPIAuthToken != null) {
            //check the current auth token; refresh it if necessary
            doAPIAuthToken = AuthenticationManager.getInstance().ensureTokenFreshness(context, doAPIAuthToken);
        }
        else {
            // No stored token: nothing is sent and the caller sees ErrorSessionExpired.
            return new NetworkResponse(false, context.getString(R.string.ErrorSessionExpired));
        }

        InputStream in = null;
        OutputStreamWriter out = null;
        HttpURLConnection connection = null;
        String responseString = null;
        String errorResponseString = null;
        int responseCode = -1;
        try {
            connection = (HttpURLConnection)url.openConnection();

            // Both parts of the token go in custom headers on every request.
            connection.setRequestProperty("HLIAMKey", doAPIAuthToken.getIamKey());
            connection.setRequestProperty("HLAuthToken", doAPIAuthToken.getToken());
            connection.setRequestProperty("Accept", "application/json");
            // The user agent text comes from the app's string resources.
            connection.setRequestProperty("User-Agent", context.getString(R.string.UserAgentString));

            connection.setDoInput(true);
            // setUseCaches(false) keeps the platform's HTTP cache from answering with a stored
            // reply.
            connection.setUseCaches(false);

            if (requestMethod != null && requestMethod.length() > 0) {
                connection.setRequestMethod(requestMethod.toUpperCase(Locale.US));
            }
            else {
                // null or "" means GET.
                connection.setRequestMethod("GET");
            }

            // A body is sent only when non-empty; a POST called with null writes nothing and sends
            // no Content-Type.
            if (postBody != null && postBody.length() > 0) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The length is the UTF-8 byte count, not the character count: "é" is 1 character
                // but 2 bytes, and a wrong length would make the stream fail.
                connection.setFixedLengthStreamingMode(postBody.getBytes("UTF-8").length);
                // The writer uses the same encoding the length was computed with.
                out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                out.write(postBody);
                out.flush();
                out.close();
            }

            // Reading the status first means the code is known before any stream is opened.
            responseCode = connection.getResponseCode();

            // Bodies are read only for status codes below 400; an error reply's body is not read
            // here.
            if (responseCode < 400) {
                // getInputStream is called twice, once for the check and once for the read; both
                // return the same stream.
                if (connection.getInputStream() != null) {
                    in = new BufferedInputStream(connection.getInputStream());
                    responseString = readStream(in, "UTF-8");
                    in.close();
                }
                // Any error stream is read and only logged below.
                if (connection.getErrorStream() != null) {
                    in = new BufferedInputStream(connection.getErrorStream());
                    errorResponseString = readStream(in, "UTF-8");
                    in.close();
                }
            }
        }
        catch (Exception ex) {
            // A failure anywhere leaves responseCode at its last value, -1 if the status was never
            // read.
            Log.e("NetworkManager", "Exception caught while attempting to open connection for API request: " + ex.getMessage());
            ex.printStackTrace();
        }
        finally {
            //always disconnect when done
            if (connection != null) {
                try {
                    // Disconnect runs on every path, including failures.
                    connection.disconnect();
                }
                catch (Exception ex) {
                    Log.e("NetworkManager", "Exception caught while attempting to terminate API request connection: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }

        // Only logged; it never changes the result.
        if (errorResponseString != null && errorResponseString.length() > 0) Log.e("NetworkManager", "Error response: " + errorResponseString);

        // Only 200, 201, 202 and 204 are success; any other code ends in the branches below.
        if (responseCode == 200 || responseCode == 202 || responseCode == 204 || responseCode == 201) {
            //valid response
            //try to parse the response string
            try {
                // An empty body is success without data.
                if (responseString != null && responseString.length() > 0) {
                    return new NetworkResponse(true, null, responseString);
                }
                else {
                    return new NetworkResponse(true);
                }
            }
            catch (Exception ex) {
                Log.w("NetworkManager", "Request returned OK, but couldn't parse the response: " + ex.getMessage());
                if (ex.getMessage() == null) ex.printStackTrace();
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
        else {
            // 401 maps to the invalid-credentials message and 405 to ErrorBadMethod; other codes,
            // including -1 when no status was read, give ErrorServiceUnavailable.
            if (responseCode == 401) {
                Log.e("NetworkManager", "INVALID CREDENTIALS for request: " + url.toString());
                return new NetworkResponse(false, context.getString(R.string.LoginMessageInvalidCredentials));
            }
            else if (responseCode == 405) {
                // A 405 can only have been read from an open connection, so connection is non-null
                // here.
                Log.e("NetworkManager", "Bad request method (" + connection.getRequestMethod() + ") for endpoint " + url.toString());
                return new NetworkResponse(false, context.getString(R.string.ErrorBadMethod));
            }
            else {
                Log.e("NetworkManager", "Received unknown status code (" + responseCode + "); request failed.");
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
    }

    /**
     * Returns null for an empty endpoint or a malformed result; every request method then throws
     * IllegalArgumentException for a null URL.
     */
    @SuppressWarnings("SameParameterValue")
    @Nullable
    private URL getHlApiUrl(String endpointVal, String getVarsStr) {
        if (endpointVal == null || endpointVal.length() == 0) {
            return null;
        }

        // The endpoint path is appended to the versioned base address.
        String apiUrlStr = Tools.serviceUrl("https://rest.members.example/api/v2.0/") + endpointVal;

        if (getVarsStr != null && getVarsStr.length() > 0) {
            apiUrlStr += "?";
            // A single leading & is dropped so callers can build every parameter as "&name=value";
            // "&documentKey=K" on ResourceLibrary/AddToFavorites becomes
            // ResourceLibrary/AddToFavorites?documentKey=K.
            if (getVarsStr.startsWith("&")) getVarsStr = getVarsStr.substring(1);
            apiUrlStr += getVarsStr;
        }

        URL url = null;

        try {
            // new URL checks only the syntax; no connection is made here.
            url = new URL(apiUrlStr);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Malformed URL");
            return null;
        }

        return url;
    }




   //================================================================================
   // Private Methods
   //================================================================================

   @Nullable
   private LibraryDocument parseLibraryDocumentJSON(JSONObject document) {

      // Builds a LibraryDocument from one document object. Any exception inside, such as a null
      // document, is logged and turns into null, which callers use to skip the entry.
      try {

         String documentKey = "";
         String documentTitle = "";
         String description = "";
         String libraryKey = "";
         String contributorContactKey = "";
         String contributorFirstName = "";
         String contributorLastName = "";
         String contributorDisplayName = "";
         String contributorPictureUrl = "";
         String contributorCompanyName = "";
         String contributorCompanyTitle = "";
         boolean isContributorCompany = false;
         DateTime createdOn;
         boolean authenticatedUserFavorited = false;
         boolean authenticatedUserRecommends = false;
         int numberOfRecommendations = 0;
         List<LibraryComment> comments = new ArrayList<>();
         List<LibraryFile> attachments = new ArrayList<>();
         List<LibraryRelatedLink> relatedLinks = new ArrayList<>();

         // optString turns missing fields into "".
         documentKey = document.optString("DocumentKey");
         documentTitle = document.optString("DocumentTitle");
         description = document.optString("Description");
         libraryKey = document.optString("LibraryKey");
         String createdOnString = document.optString("CreatedOn");
         authenticatedUserFavorited = document.optBoolean("AuthenticatedUserFavorite", false);
         // Both user flags default to false.
         authenticatedUserRecommends = document.optBoolean("AuthenticatedUserRecommends", false);

         JSONArray contactsWhoRecommend = document.optJSONArray("ContactsWhoRecommend");
         // The recommendation count is the size of ContactsWhoRecommend, not a numeric field; an
         // absent array means 0.
         numberOfRecommendations = (contactsWhoRecommend != null ? contactsWhoRecommend.length() : 0);

         // A missing or unparsable date becomes the current time.
         createdOn = parseISO8601DateTime(createdOnString);

         // CreatedByContact is optional; without it every contributor field stays empty and the
         // company flag false.
         JSONObject createdByUser = document.optJSONObject("CreatedByContact");
         if (createdByUser != null) {
            contributorContactKey = createdByUser.optString("ContactKey");
            contributorFirstName = createdByUser.optString("FirstName");
            contributorLastName = createdByUser.optString("LastName");
            contributorDisplayName = createdByUser.optString("DisplayName");
            String profilePic;
            // The large picture is preferred when present and non-empty.
            if ((createdByUser.has("LargePictureUrl")) && (createdByUser.opt("LargePictureUrl") != null) && (createdByUser.optString("LargePictureUrl").length() > 0)) {
               profilePic = createdByUser.optString("LargePictureUrl");
            } else {
               profilePic = createdByUser.optString("PictureUrl");
            }
            contributorPictureUrl = profilePic;
            // IsCompany is read only when present and non-empty; otherwise false.
            isContributorCompany = ((createdByUser.has("IsCompany")) && (createdByUser.opt("IsCompany") != null) && (createdByUser.optString("IsCompany").length() > 0) ? createdByUser.optBoolean("IsCompany") : false);
            contributorCompanyName = createdByUser.optString("CompanyName");
            contributorCompanyTitle = createdByUser.optString("CompanyTitle");
         }

         JSONArray commentArray = document.optJSONArray("Comments");
         if (commentArray != null) {
            int llen = commentArray.length();
            for (int i = 0; i < llen; i++) {
               // optJSONObject gives null for non-object elements; parseLibraryCommentJSON returns
               // null for those and they are skipped.
               LibraryComment comment = parseLibraryCommentJSON(commentArray.optJSONObject(i));
               if (comment != null) {
                  comments.add(comment);
               }
            }
         }

         JSONArray attachmentArray = document.optJSONArray("Attachments");
         if (attachmentArray != null) {
            int llen = attachmentArray.length();
            for (int i = 0; i < llen; i++) {
               // Attachments follow the same skip rule for non-object elements.
               LibraryFile attachment = parseLibraryAttachmentJSON(attachmentArray.optJSONObject(i));
               if (attachment != null) {
                  attachments.add(attachment);
               }
            }
         }

         JSONArray relatedLinkArray = document.optJSONArray("RelatedLinks");
         if (relatedLinkArray != null) {
            int llen = relatedLinkArray.length();
            for (int i = 0; i < llen; i++) {
               // Related links follow the same skip rule.
               LibraryRelatedLink relatedLink = parseLibraryRelatedLinkJSON(relatedLinkArray.optJSONObject(i));
               if (relatedLink != null) {
                  relatedLinks.add(relatedLink);
               }
            }
         }

         // All three lists are always non-null, possibly empty.
         LibraryDocument returnDocument = new LibraryDocument(documentKey, documentTitle, description, libraryKey,
                 contributorContactKey, contributorFirstName, contributorLastName, contributorDisplayName, contributorPictureUrl,
                 contributorCompanyName, contributorCompanyTitle, createdOn, numberOfRecommendations, authenticatedUserFavorited,
                 authenticatedUserRecommends, comments, attachments, relatedLinks, isContributorCompany);

         return returnDocument;
      } catch (Exception e) {
         Log.e("NetworkManager", "Unable to parse library document JSON object: " + e.getMessage());
         if (e.getMessage() == null) {
            e.printStackTrace();
         }
      }
      return null;
   }

   /**
    * Returns null only for a null input; missing fields become empty strings and a missing date
    * becomes now.
    */
   @Nullable
   private LibraryComment parseLibraryCommentJSON(JSONObject comment) {

      if (comment != null) {

         String commentKey = "";
         String commentBody = "";
         DateTime createdOn;
         String commentAuthorContactKey = "";
         String commentAuthorFirstName = "";
         String commentAuthorLastName = "";
         String commentAuthorDisplayName = "";
         String commentAuthorPictureUrl = "";
         String commentAuthorCompanyName = "";
         String commentAuthorCompanyTitle = "";
         boolean isCommentAuthorCompany = false;

         commentKey = comment.optString("CommentKey");
         commentBody = comment.optString("CommentBody");
         String createdOnString = comment.optString("CreatedOn");
         // parseISO8601DateTime falls back to the current time.
         createdOn = parseISO8601DateTime(createdOnString);

         // CommentAuthor is optional; without it the author fields stay "".
         JSONObject commentAuthor = comment.optJSONObject("CommentAuthor");
         if (commentAuthor != null) {
            commentAuthorContactKey = commentAuthor.optString("ContactKey");
            commentAuthorFirstName = commentAuthor.optString("FirstName");
            commentAuthorLastName = commentAuthor.optString("LastName");
            commentAuthorDisplayName = commentAuthor.optString("DisplayName");
            String profilePic;
            if ((commentAuthor.has("LargePictureUrl")) && (commentAuthor.opt("LargePictureUrl") != null) && (commentAuthor.optString("LargePictureUrl").length() > 0)) {
               profilePic = commentAuthor.optString("LargePictureUrl");
            } else {
               profilePic = commentAuthor.optString("PictureUrl");
            }
            commentAuthorPictureUrl = profilePic;
            isCommentAuthorCompany = ((commentAuthor.has("IsCompany")) && (commentAuthor.opt("IsCompany") != null) && (commentAuthor.optString("IsCompany").length() > 0) ? commentAuthor.optBoolean("IsCompany") : false);
            commentAuthorCompanyName = commentAuthor.optString("CompanyName");
            commentAuthorCompanyTitle = commentAuthor.optString("CompanyTitle");
         }

         // The company flag is read only when IsCompany is present and non-empty.
         LibraryComment returnComment = new LibraryComment(commentKey, commentBody, createdOn, commentAuthorContactKey,
                                                           commentAuthorFirstName, commentAuthorLastName, commentAuthorDisplayName,
                                                           commentAuthorPictureUrl, commentAuthorCompanyName, commentAuthorCompanyTitle,
                                                           isCommentAuthorCompany);

         return returnComment;

      }

      return null;
   }

   /**
    * ItemKey is stored as the document key; Contributor is optional and only its ContactKey is
    * kept.
    */
   @Nullable
   private LibraryRelatedLink parseLibraryRelatedLinkJSON(JSONObject relatedLink) {

      if (relatedLink != null) {
         String relatedLinkKey = "";
         String documentKey = "";
         String linkUrl = "";
         String contributorContactKey = "";

         relatedLinkKey = relatedLink.optString("RelatedLinkKey");
         documentKey = relatedLink.optString("ItemKey");
         linkUrl = relatedLink.optString("Url");
         JSONObject createdByUser = relatedLink.optJSONObject("Contributor");
         if (createdByUser != null) {
            contributorContactKey = createdByUser.optString("ContactKey");
         }

         LibraryRelatedLink returnLink = new LibraryRelatedLink(relatedLinkKey, documentKey, linkUrl, contributorContactKey);

         return returnLink;
      }

      return null;
   }

   /**
    * FileSizeInBytes is read with optLong, so a missing size is 0.
    */
   @Nullable
   private LibraryFile parseLibraryAttachmentJSON(JSONObject attachment) {

      if (attachment != null) {
         String attachmentKey = "";
         String documentKey = "";
         String fileName = "";
         String fileExtension = "";
         long fileSizeInBytes = 0L;
         String downloadUrl = "";
         String uploaderContactKey = "";
         String iconUrl = "";

         attachmentKey = attachment.optString("DocumentAttachmentKey");
         documentKey = attachment.optString("DocumentKey");
         fileName = attachment.optString("FileName");
         fileExtension = attachment.optString("FileExtension");
         fileSizeInBytes = attachment.optLong("FileSizeInBytes");
         downloadUrl = attachment.optString("DownloadUrl");
         iconUrl = attachment.optString("IconUrl");
         JSONObject uploader = attachment.optJSONObject("UploadedByContact");
         if (uploader != null) {
            uploaderContactKey = uploader.optString("ContactKey");
         }

         // Returns null only for a null input.
         LibraryFile returnLink = new LibraryFile(attachmentKey, documentKey, uploaderContactKey, fileName, fileExtension,
                                                  fileSizeInBytes, downloadUrl, iconUrl);

         return returnLink;
      }

      return null;
   }

   /**
    * Never returns null; unparsable dates become null rather than now, unlike
    * parseISO8601DateTime.
    */
   private VolunteerOpportunity parseVolunteerOpportunityJSON(JSONObject jsonObject) {
      // The formatter requires fractional seconds and an offset, hence the padding below.
      DateTimeFormatter formatter = ISODateTimeFormat.dateTime().withZoneUTC();

      String volunteerOpportunityKey = jsonObject.optString("VolunteerOpportunityKey");
      String title = jsonObject.optString("Title");
      String pictureUrl = jsonObject.optString("PictureUrl");
      String description = jsonObject.optString("Description");
      String statusText = jsonObject.optString("StatusText");
      String startDateTimeString = jsonObject.optString("StartDateTime");
      String endDateTimeString = jsonObject.optString("EndDateTime");
      String location = jsonObject.optString("Location");

      // Community fields stay null, not "", when Community is absent.
      String communityKey = null;
      String communityName = null;
      JSONObject community = jsonObject.optJSONObject("Community");
      if (community != null) {
         communityKey = community.optString("CommunityKey");
         communityName = community.optString("CommunityName");
      }

      String linkToOpportunity = jsonObject.optString("LinkToOpportunity");
      // The counts default to 0 when missing.
      int volunteersNeeded = jsonObject.optInt("VolunteersNeeded");
      int volunteerSpotsAvailable = jsonObject.optInt("VolunteerSpotsAvailable");
      int estimatedHours = jsonObject.optInt("EstimatedHours");
      int points = jsonObject.optInt("Points");
      String closeDateString = jsonObject.optString("CloseDate");
      String additionalRequirements = jsonObject.optString("AdditionalRequirements");
      // CanSignUpViaApi defaults to false.
      boolean canSignUpViaApi = jsonObject.optBoolean("CanSignUpViaApi");
      String signupStatusText = jsonObject.optString("ApplicationStatusText");

      DateTime startDateTime = null;
      if (startDateTimeString != null && startDateTimeString.length() > 0) {
         try {
            // Same padding: fewer than 21 characters keeps the first 19 and gains ".00Z"; failures
            // leave the date null.
            if (startDateTimeString.length() < TIMESTAMP_LENGTH) {
               startDateTimeString = startDateTimeString.substring(0, 19) + ".00Z";
            }
            startDateTime = formatter.parseDateTime(startDateTimeString).withZone(DateTimeZone.getDefault());
         } catch (Exception e) {}
      }

      DateTime endDateTime = null;
      if (endDateTimeString != null && endDateTimeString.length() > 0) {
         try {
            if (endDateTimeString.length() < TIMESTAMP_LENGTH) {
               endDateTimeString = endDateTimeString.substring(0, 19) + ".00Z";
            }
            endDateTime = formatter.parseDateTime(endDateTimeString).withZone(DateTimeZone.getDefault());
         } catch (Exception e) {
         }
      }

      DateTime closeDateTime = null;
      if (closeDateString != null && closeDateString.length() > 0) {
         try {
            if (closeDateString.length() < TIMESTAMP_LENGTH) {
               closeDateString = closeDateString.substring(0, 19) + ".00Z";
            }
            closeDateTime = formatter.parseDateTime(closeDateString).withZone(DateTimeZone.getDefault());
         } catch (Exception e) {
         }
      }

      // Dates are passed in the device's default zone or as null.
      VolunteerOpportunity returnEntity = new VolunteerOpportunity(volunteerOpportunityKey, title,
              pictureUrl, description, statusText, startDateTime, endDateTime,
              location, communityKey, communityName, linkToOpportunity,
              volunteersNeeded, volunteerSpotsAvailable, estimatedHours,
              points, closeDateTime, additionalRequirements, canSignUpViaApi, signupStatusText);

      return returnEntity;
   }

   @Nullable
   private BlogEntry parseBlogEntryJSON(JSONObject blog) {

      // Returns null only if something inside throws.
      try {
         String blogKey = "";
         String blogTitle = "";
         String blogText = "";
         DateTime createdOn;
         boolean isPublished = false;
         String viewPermission = "";
         String commentPermission = "";
         String linkToReadBlog = "";
         boolean authenticatedUserRecommends = false;
         int ratingCount = 0;
         int viewCount = 0;
         int commentCount = 0;
         String communityKey = "";
         String communityName = "";
         String contactKey = "";
         String firstName = "";
         String lastName = "";
         String displayName = "";
         String pictureUrl = "";
         String companyName = "";
         String companyTitle = "";
         boolean isCompany = false;
         List<BlogComment> comments = new ArrayList<>();
         List<BlogRelatedLink> relatedLinks = new ArrayList<>();

         blogKey = blog.optString("BlogKey");
         // The title passes through Tools.convertHtml while BlogText is kept as received.
         blogTitle = Tools.convertHtml(blog.optString("BlogTitle"));
         blogText = blog.optString("BlogText");
         String createdOnString = blog.optString("CreatedOn");
         isPublished = blog.optBoolean("IsPublished");
         viewPermission = blog.optString("ViewPermission");
         commentPermission = blog.optString("CommentPermission");
         linkToReadBlog = blog.optString("LinkToReadBlog");
         // AuthenticatedUserRecommends defaults to false.
         authenticatedUserRecommends = blog.optBoolean("AuthenticatedUserRecommends", false);
         ratingCount = blog.optInt("RatingCount");
         viewCount = blog.optInt("ViewCount");
         commentCount = blog.optInt("CommentCount");

         JSONArray contactsWhoRecommend = blog.optJSONArray("ContactsWhoRecommend");
         // The recommendation count is the size of ContactsWhoRecommend.
         int numberOfRecommendations = (contactsWhoRecommend != null ? contactsWhoRecommend.length() : 0);

         // A missing or unparsable date becomes the current time.
         createdOn = parseISO8601DateTime(createdOnString);

         // Author is optional; without it the author fields stay empty.
         JSONObject author = blog.optJSONObject("Author");
         if (author != null) {
            contactKey = author.optString("ContactKey");
            firstName = author.optString("FirstName");
            lastName = author.optString("LastName");
            displayName = author.optString("DisplayName");
            String profilePic;
            if ((author.has("LargePictureUrl")) && (author.opt("LargePictureUrl") != null) && (author.optString("LargePictureUrl").length() > 0)) {
               profilePic = author.optString("LargePictureUrl");
            } else {
               profilePic = author.optString("PictureUrl");
            }
            pictureUrl = profilePic;
            companyName = author.optString("CompanyName");
            companyTitle = author.optString("CompanyTitle");
            // The company flag is read only when IsCompany is present and non-empty.
            isCompany = ((author.has("IsCompany")) && (author.opt("IsCompany") != null) && (author.optString("IsCompany").length() > 0) ? author.optBoolean("IsCompany") : false);
         }

         // Community is optional; without it the key and name stay "".
         JSONObject community = blog.optJSONObject("Community");
         if (community != null) {
            communityKey = community.optString("CommunityKey");
            communityName = community.optString("CommunityName");
         }

         // Non-object elements make parseBlogCommentJSON return null, and they are skipped.
         JSONArray commentArray = blog.optJSONArray("Comments");
         if (commentArray != null) {
            int llen = commentArray.length();
            for (int i = 0; i < llen; i++) {
               BlogComment comment = parseBlogCommentJSON(commentArray.optJSONObject(i));
               if (comment != null) {
                  comments.add(comment);
               }
            }
         }

         JSONArray relatedLinkArray = blog.optJSONArray("RelatedLinks");
         if (relatedLinkArray != null) {
            int llen = relatedLinkArray.length();
            for (int i = 0; i < llen; i++) {
               BlogRelatedLink relatedLink = parseBlogRelatedLinkJSON(relatedLinkArray.optJSONObject(i));
               if (relatedLink != null) {
                  relatedLinks.add(relatedLink);
               }
            }
         }

         // The fourth argument is passed as null; both lists are non-null.
         BlogEntry returnBlog = new BlogEntry(blogKey, blogTitle, blogText, null, createdOn, isPublished,
                                             viewPermission, commentPermission, linkToReadBlog, communityKey, communityName,
                                             contactKey, firstName, lastName, displayName, pictureUrl,
                                             companyName, companyTitle, authenticatedUserRecommends, numberOfRecommendations,
                                             ratingCount, viewCount, commentCount, comments, relatedLinks, isCompany);

         return returnBlog;
      }  catch (Exception e) {
         Log.e("NetworkManager", "Unable to parse blog entry JSON object: " + e.getMessage());
         if (e.getMessage() == null) {
            e.printStackTrace();
         }
      }

      return null;
   }

   /**
    * Returns null only for a null input; otherwise every field defaults to "" and the date to now.
    */
   @Nullable
   private BlogComment parseBlogCommentJSON(JSONObject comment) {

      if (comment != null) {

         String commentKey = "";
         String commentBody = "";
         DateTime createdOn;
         String commentAuthorContactKey = "";
         String commentAuthorFirstName = "";
         String commentAuthorLastName = "";
         String commentAuthorDisplayName = "";
         String commentAuthorPictureUrl = "";
         String commentAuthorCompanyName = "";
         String commentAuthorCompanyTitle = "";
         boolean isCommentAuthorCompany = false;

         commentKey = comment.optString("CommentKey");
         commentBody = comment.optString("CommentBody");
         String createdOnString = comment.optString("CreatedOn");
         createdOn = parseISO8601DateTime(createdOnString);

         JSONObject commentAuthor = comment.optJSONObject("CommentAuthor");
         if (commentAuthor != null) {
            commentAuthorContactKey = commentAuthor.optString("ContactKey");
            commentAuthorFirstName = commentAuthor.optString("FirstName");
            commentAuthorLastName = commentAuthor.optString("LastName");
            commentAuthorDisplayName = commentAuthor.optString("DisplayName");
            String profilePic;
            if ((commentAuthor.has("LargePictureUrl")) && (commentAuthor.opt("LargePictureUrl") != null) && (commentAuthor.optString("LargePictureUrl").length() > 0)) {
               profilePic = commentAuthor.optString("LargePictureUrl");
            } else {
               profilePic = commentAuthor.optString("PictureUrl");
            }
            commentAuthorPictureUrl = profilePic;
            commentAuthorCompanyName = commentAuthor.optString("CompanyName");
            commentAuthorCompanyTitle = commentAuthor.optString("CompanyTitle");
            isCommentAuthorCompany = ((commentAuthor.has("IsCompany")) && (commentAuthor.opt("IsCompany") != null) && (commentAuthor.optString("IsCompany").length() > 0) ? commentAuthor.optBoolean("IsCompany") : false);
         }

         BlogComment returnComment = new BlogComment(commentKey, commentBody, createdOn, commentAuthorContactKey,
                                                     commentAuthorFirstName, commentAuthorLastName, commentAuthorDisplayName,
                                                     commentAuthorPictureUrl, commentAuthorCompanyName, commentAuthorCompanyTitle,
                                                     isCommentAuthorCompany);
         return returnComment;
      }

      return null;
   }

   /**
    * ItemKey is stored as the document key and Contributor is optional.
    */
   @Nullable
   private BlogRelatedLink parseBlogRelatedLinkJSON(JSONObject relatedLink) {

      if (relatedLink != null) {
         String relatedLinkKey = "";
         String documentKey = "";
         String linkUrl = "";
         String contributorContactKey = "";

         relatedLinkKey = relatedLink.optString("RelatedLinkKey");
         documentKey = relatedLink.optString("ItemKey");
         linkUrl = relatedLink.optString("Url");
         JSONObject createdByUser = relatedLink.optJSONObject("Contributor");
         if (createdByUser != null) {
            contributorContactKey = createdByUser.optString("ContactKey");
         }

         BlogRelatedLink returnLink = new BlogRelatedLink(relatedLinkKey, documentKey, linkUrl, contributorContactKey);

         return returnLink;
      }

      return null;
   }

   /**
    * Chooses the formatter by whether the text ends in a fraction of seconds followed by Z:
    * "...:ss.123Z" uses ISODateTimeFormat.dateTime() and "...:ssZ" uses dateTimeNoMillis(). Empty
    * or null input returns the current time, and unparsable input is logged and does the same.
    */
   @NonNull
   private DateTime parseISO8601DateTime(String dateTimeString) {

      // The current time is the fallback for every failure path.
      DateTime dateTime = DateTime.now();
      if (dateTimeString != null && dateTimeString.length() > 0) {
         try {
            DateTimeFormatter formatter;
            // The pattern's $ ties it to the end of the text, so a value ending in a numeric
            // offset rather than Z goes to the no-millis formatter.
            if (dateTimeEndsWithMillisecondsMatcher.pattern().matcher(dateTimeString).find()) {
               formatter = ISODateTimeFormat.dateTime().withZoneUTC();
            } else {
               formatter = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();
            }
            // The result is in UTC; it is not converted to the default zone as the event and inbox
            // dates are.
            dateTime = formatter.parseDateTime(dateTimeString);
         } catch (Exception e) {
            Log.w("NetworkManager", "Unable to parse date [" + dateTimeString + "]: " + e.getMessage());
         }
      }
      return dateTime;
   }

   /**
    * Memory first; an empty field means unset and falls through to PreferencesManager.
    */
   private String getCachedTenantCatalog(Context context) {
      if (c_tenantCatalog.length() > 0) {
         return c_tenantCatalog;
      }
      // The stored copy is returned but not copied back into the field.
      return PreferencesManager.getTenantCatalog(context);
   }

   private void setCachedTenantCatalog(Context context, String tenantCatalog) {
      // null becomes "" so the field is never null and the length check in getCachedTenantCatalog
      // stays valid.
      if (tenantCatalog == null) { tenantCatalog = ""; }
      c_tenantCatalog = tenantCatalog;
      PreferencesManager.setTenantCatalog(context, c_tenantCatalog);
   }

   private String getCachedUserProfile(Context context, String tenantCode, String contactKey, boolean isLegacy) {
      // The lookup key is the one setCachedUserProfile stores under for the same legacy flag.
      String key = tenantCode + (isLegacy ? "_v2_LEGACY_" : "_v2_") + contactKey;
      // containsKey then get: an entry holding "" is still returned from memory rather than
      // falling back to preferences.
      if (c_userProfiles.containsKey(key)) {
         return c_userProfiles.get(key);
      }
      // The stored copy is returned without being copied back into memory.
      return PreferencesManager.getUserProfile(context, tenantCode, contactKey, isLegacy);
   }

   private void setCachedUserProfile(Context context, String tenantCode, String contactKey, boolean isLegacy, String value) {
      if (value == null) { value = ""; }
      if (isLegacy) {
         // Legacy writes go under a separate "_v2_LEGACY_" key, so the same tenant and contact can
         // hold both a regular and a legacy value.
         c_userProfiles.put(tenantCode + "_v2_LEGACY_" + contactKey, value);
      } else {
         c_userProfiles.put(tenantCode + "_v2_" + contactKey, value);
      }
      // The same key parts and flag are handed to PreferencesManager, so the stored copy stays in
      // step with memory.
      PreferencesManager.setUserProfile(context, tenantCode, contactKey, isLegacy, value);
   }

   private String getCachedContactList(Context context, String tenantCode) {
      // Contact lists are keyed by the tenant code followed by "_v2_"; a tenant code "A" is
      // stored as "A_v2_".
      if (c_contactList.containsKey(tenantCode + "_v2_")) {
         return c_contactList.get(tenantCode + "_v2_");
      }
      // The preference lookup uses the same suffixed key as memory.
      return PreferencesManager.getContactList(context, tenantCode + "_v2_");
   }

   private void setCachedContactList(Context context, String tenantCode, String value) {
      if (value == null) { value = ""; }
      // Both copies are written, so a restart still finds the list.
      c_contactList.put(tenantCode + "_v2_", value);
      PreferencesManager.setContactList(context, tenantCode + "_v2_", value);
   }

   /**
    * Unlike clearAllCachedData, this also clears the stored copy, so the next getContacts goes to
    * the network.
    */
   public void clearCachedContactList(Context context, String tenantCode) {
      c_contactList.remove(tenantCode + "_v2_");
      PreferencesManager.clearContactList(context, tenantCode + "_v2_");
   }

   /**
    * Checks the non-legacy SELF entry, memory then preferences; an empty string counts as no data.
    */
   private boolean hasCachedSelfProfileData(Context context, String tenantCode) {

      String cachedProfileData = getCachedUserProfile(context, tenantCode, "SELF", false);
      return (cachedProfileData != null && cachedProfileData.length() > 0);
   }

   /**
    * Clears only the memory copy; getCachedTenantCatalog will then read the stored preference.
    */
   public void clearCachedTenantCatalog() {
      c_tenantCatalog = "";
   }

   private String getDeviceToken(Context context) {
      // Returns the stored Google Cloud Messaging registration ID (empty if none yet), or null on failure
      try {
         // Mode 0 is Context.MODE_PRIVATE.
         SharedPreferences preferences = context.getSharedPreferences("Preferences", 0);
         String registrationId = preferences.getString("GCMRegistrationID", "");
         if (registrationId.length() == 0) {
            // No registration ID stored yet, so start the registration service
            Intent intent = new Intent(context, GCMIntentService.class);
            // startService does not wait for the service, so this call still returns the empty ID.
            context.startService(intent);
         }

         return registrationId;
      } catch (Exception e) {
         Log.e("NetworkManager", "Unable to get push notification registration ID: " + e.getMessage());
         if (e.getMessage() == null) {
            e.printStackTrace();
         }
      }

      // null only when reading the preferences threw.
      return null;
   }

   //================================================================================
   // InputStream Methods
   //================================================================================

   private String readStream(InputStream is,String encoding) throws IOException {
      // Reads the stream to its end and decodes all bytes at once, so multi-byte characters split
      // across buffer reads decode correctly.
      return new String(readByteStream(is), encoding);
   }

   /**
    * Copies in 1024-byte chunks until read returns -1; the stream is not closed here.
    */
   private byte[] readByteStream(InputStream is) throws IOException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int bytesRead;
      while ((bytesRead = is.read(buffer)) != -1) {
         bos.write(buffer, 0, bytesRead);
      }
      return bos.toByteArray();
   }

   // Rethrows any throwable without the compiler requiring it to be declared
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so at run time any Throwable, checked or not, is
      // thrown as it is.
      throw (T) thrown;
   }

}
