package net.rd.android.membercentric.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Library;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;
import net.rd.android.membercentric.parser.JsonParsers;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    // In-memory caches
    private String                          c_tenantCatalog =           "";
    /**
     * Hashtable synchronizes each single call. It throws NullPointerException for null keys and
     * null values.
     */
    private Hashtable<String, String>       c_userProfiles =            new Hashtable<>();
    private Hashtable<String, String>       c_contactList =             new Hashtable<>();

    // Our datetime regex and matcher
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

        // The instance is created when the class loads, and the constructor is private, so every
        // caller shares this object and its in-memory caches.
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

        String tenant_catalog = null; // Hold the raw tenant catalog data: either from cache or from network

        // Try to read from cache if allowed
        if (useCache) {

            Log.v(TAG, "Trying to load tenant catalog from cache");
            tenant_catalog = this.getCachedTenantCatalog(context);

            // A cached catalog is used only if its text contains "hlIAMKey" somewhere. Otherwise
            // it counts as empty and the catalog is fetched again from the API.
            if (tenant_catalog == null || tenant_catalog.length() <= 0 // Make sure we have data in the cache
                    || !tenant_catalog.contains("hlIAMKey")) // If the cached data doesn't contain the key we're looking for, invalidate it
                tenant_catalog = null;

        }

        if (tenant_catalog == null) { // Cache invalid or disabled, so read from network

            Log.v(TAG, "Requesting tenant catalog from API");
            NetworkResponse response = this.getTenantCatalogFromAPI(context, tenantCode);

            // When useCache is true and the call fails, the cache was already read and rejected
            // above, so no second read is made and the method reports ErrorUnableToLoad.
            if (response.success) {

                // Save the response to the cache so we don't have to keep asking the network for it
                try {

                    // If data is not a String, the cast throws before the assignment,
                    // tenant_catalog stays null and the method returns ErrorUnableToLoad. If only
                    // the cache write throws, the fresh text is still parsed and returned.
                    tenant_catalog = (String)response.data;
                    this.setCachedTenantCatalog(context, tenant_catalog);
                    Log.v(TAG, "Tenant catalog update from API complete");

                } catch (Exception e) {

                    Log.w(TAG, "Error trying to serialize tenant catalog JSON: " + e.getMessage());
                    // Some exceptions carry no message. In that case the stack trace is printed so
                    // the log holds more than an empty warning.
                    if (e.getMessage() == null) { e.printStackTrace(); }

                }

            } else {

                // If this is the only way we're going to get information, we need a fallback if the
                // network request fails.
                if (!useCache) { // We're going to be lenient and accept a cached copy anyway as a fallback.
                    Log.v(TAG, "Trying to load tenant catalog from cache as a fallback");
                    tenant_catalog = this.getCachedTenantCatalog(context);

                    // This fallback does not apply the "hlIAMKey" check above. Any non-empty
                    // cached catalog is accepted when the network call fails and caching was not
                    // requested.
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

        try {

            // getCachedTenantCatalog and setCachedTenantCatalog take no tenant code, so one cached
            // text serves every call. With a tenantCode the text is parsed as a single
            // organization object and wrapped in a one-element array. Without one it must be an
            // object whose "tenants" key holds an array, or getJSONArray throws and the call
            // reports ErrorUnableToLoad.
            if (tenantCode != null && tenantCode.length() > 0) { // We asked for a single org, so only pull that back

                // Create an empty array object so we always have an array to return, even if no data is present
                data = new JSONArray();
                JSONObject orgObj = new JSONObject(tenant_catalog);
                data.put(orgObj);

            } else { // Access to all orgs for this user was requested

                JSONObject json = new JSONObject(tenant_catalog);
                data = json.getJSONArray("tenants");

            }

        } catch (JSONException e) {

            Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
            if (e.getMessage() == null) { e.printStackTrace(); }
            // In the single-org branch data is already an empty array when new JSONObject throws.
            // Resetting it here makes a malformed catalog report ErrorUnableToLoad instead of
            // succeeding with an empty list.
            data = null;

        }

        if (data != null) { // Valid data response from API call

            // An empty array still counts as success. It returns a new empty list and leaves
            // ApplicationManager's org list and selected org as they were.
            if (data.length() > 0) { // If there is nothing in the response, no organizations are available, so return an empty list!

                List<Organization> orgs = JsonParsers.parseTenantCatalog(context, data); // Parse JSON

                // Set the list on the application manager
                ApplicationManager.getInstance().setOrgList(orgs);

                // If we have the currently-selected org, make sure we grab the updated organization object and set that as our selected org
                // We do it here because this is where we can easily get an updated copy of the cached tenant catalog.
                Organization selectedOrg = ApplicationManager.getInstance().getSelectedOrg();

                // The selected org is replaced by the freshly parsed object with the same tenant
                // code, compared ignoring case. If no parsed org matches, the old object stays
                // selected.
                if (selectedOrg != null && !TextUtils.isEmpty(selectedOrg.getTenantCode())) {

                    for (Organization org : orgs) {

                        if (org.getTenantCode().equalsIgnoreCase(selectedOrg.getTenantCode())) {

                            ApplicationManager.getInstance().setSelectedOrg(org);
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
        // From here on, null, "" and "SELF" are handled alike, including the arguments passed to
        // the cache read and write.
        if (profile_key == null || profile_key.length() == 0) // No profile key was set, so we're using the self profile
            profile_key = PROFILE_SELF;

        if (!refreshCache) { // Try to read from cache

            Log.v(TAG, "Trying to load user profile v2 JSON from cache");
            String cached_data = this.getCachedUserProfile(context, tenantCode, profile_key, fullProfile);
            // Cached text that begins exactly with {"contacts": is a contact list entry rather
            // than a profile. Such text, and empty text, is ignored and the profile is fetched
            // from the API.
            if (cached_data != null && cached_data.length() > 0
                    && !cached_data.startsWith("{\"contacts\":")) { // Make sure this isn't just a contact list entry
                Log.v(TAG, "Found cached data!");
                return new NetworkResponse(true, null, cached_data);
            }

        } // If we aren't using cache, or it failed, pull from the network

        Log.v(TAG, "Getting user profile v2 JSON from API");

        // The self call takes no fullProfile flag. For the self profile, fullProfile only selects
        // which cache entry is read and written.
        if (profile_key.equals(PROFILE_SELF)) {

            freshDataResponse = this.getSelfProfileFromAPI(context, tenantCode);

        } else {

            freshDataResponse = this.getUserProfileFromAPI(context, tenantCode, profile_key, fullProfile);

        }

        if (freshDataResponse.success) { // Update was successful. Update the cache, and pass back the json object up the chain.

            // Save the response to the cache so we don't have to keep asking the network for it
            try {

                // If data is not a String, the cast throws and nothing is cached, but the data is
                // still returned as a success below.
                String json = (String)freshDataResponse.data;
                this.setCachedUserProfile(context, tenantCode, profile_key, fullProfile, json);

            } catch (Exception e) {
                Log.w(TAG, "Error trying to serialize user profile v2 JSON: " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }
            }

            return new NetworkResponse(true, null, freshDataResponse.data);

        } else { // Error grabbing update. Pass back any response message we have.

            // The API's own message is preferred. The generic localized error is used only when
            // the response has none.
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

        // The three community lists share getCommunitiesFromAPI and differ only in the last
        // argument: "mine", null or "canJoin".
        return this.getCommunitiesFromAPI(context, tenantCode, "mine");

    }

    /**
     * Returns a list of all groups the mobile user can view.
     * @param context The current context
     * @return A NetworkResponse object with all of the parsed data: a list of Group objects (or null if the call failed)
     */
    @NonNull
    public NetworkResponse getViewableCommunities(Context context, String tenantCode) {

        // Passes null where the other community lists pass a filter word.
        return this.getCommunitiesFromAPI(context, tenantCode, null);

    }

    /**
     * Returns a list of all groups the mobile user can join.
     * @param context The current context
     * @return A NetworkResponse object with all of the parsed data: a list of Group objects (or null if the call failed)
     */
    @NonNull
    public NetworkResponse getJoinableCommunities(Context context, String tenantCode) {

        // Passes "canJoin" as the filter word.
        return this.getCommunitiesFromAPI(context, tenantCode, "canJoin");

    }

    /**
     * Returns the paged list of community members
     * @param context The current context
     * @param communityKey The key for the community from which we want a list of members
     * @param page The page number of payload we want
     * @param pageSize The number of records we want per page
     * @return A NetworkResponse object with all of the parsed data: a list of Person objects (or null if the call failed)
     */
    @NonNull
    public NetworkResponse getCommunityMembers(Context context, String tenantCode, String communityKey, int page, int pageSize) {

        NetworkResponse networkResponse = this.getCommunityMembersFromAPI(context, tenantCode, communityKey, page, pageSize);

        if (networkResponse.success) {

            ArrayList<Person> members = new ArrayList<>();

            // Parse JSON data
            String data = "";
            try {
                // If data is not a String, the cast fails silently and data stays "". new
                // JSONArray rejects that, so the method ends in ErrorUnableToLoad.
                data = (String)networkResponse.data;
            } catch (Exception e) { }

            JSONArray json = null;

            try {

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

                            String personKey = jsonObject.optString("ContactKey");
                            String firstName = jsonObject.optString("FirstName");
                            String lastName = jsonObject.optString("LastName");
                            String displayName = jsonObject.optString("DisplayName");
                            String imageUrl;
                            boolean isCompany;

                            // LargePictureUrl is used when present and non-empty. Otherwise
                            // PictureUrl is used, and optString gives "" if that key is missing
                            // too.
                            if (!jsonObject.has("LargePictureUrl")
                                    || jsonObject.opt("LargePictureUrl") == null
                                    || jsonObject.optString("LargePictureUrl").length() <= 0 ) {
                                imageUrl = jsonObject.optString("PictureUrl");
                            } else {
                                imageUrl = jsonObject.optString("LargePictureUrl");
                            }

                            // An absent or empty IsCompany means false. Otherwise optBoolean
                            // accepts a JSON boolean or the text "true" or "false" in any case,
                            // and reads anything else as false.
                            if (!jsonObject.has("IsCompany")
                                    || jsonObject.opt("IsCompany") == null
                                    || jsonObject.optString("IsCompany").length() <= 0 ) {
                                isCompany = false;
                            } else {
                                isCompany = jsonObject.optBoolean("IsCompany");
                            }

                            Person person = new Person(personKey, firstName, lastName, displayName, imageUrl, null, isCompany);

                            members.add(person);

                        } catch (JSONException e) {

                            // getJSONObject throws for an element that is not an object. That
                            // element is logged and skipped and the rest of the page is still
                            // returned, so the list can be shorter than pageSize or empty.
                            Log.w(TAG, "Error parsing JSON: " + e.getMessage());

                        }

                    }

                    return new NetworkResponse(true, null, members);

                } else { // Server returned a response but the response didn't contain any data. Return a success with no data.

                    return new NetworkResponse(true, null, members);

                }

            } else { // JSON data failed to parse, so return a not success

                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

            }

        } else { // Error loading community member list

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

        NetworkResponse networkResponse = this.getLibraryDocumentFromAPI(context, tenantCode, documentKey);

        if (networkResponse.success) {

            // Parse JSON data
            String data = "";
            try {
                // A non-String data leaves "" here. new JSONObject rejects that, so the method
                // falls to the parse-failure branch below.
                data = (String)networkResponse.data;
            } catch (Exception e) { }

            JSONObject json = null;

            try {

                json = new JSONObject(data);

            } catch (JSONException e) {

                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }

            }

            if (json != null) {

                // A null document ends in NetworkResponse(false) with no message argument, unlike
                // the other failure paths in these methods, which all supply one.
                LibraryDocument libraryDocument = this.parseLibraryDocumentJSON(json);

                if (libraryDocument != null) {

                    return new NetworkResponse(true, null, libraryDocument);

                } else { // Data failed parsing, so return not success

                    return new NetworkResponse(false);

                }

            } else { // JSON data failed to parse, so return a not success, but pass the message data

                // The request itself succeeded here, so any message is the one carried by that
                // successful response. It is passed on in place of the generic error.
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
     * @param page The page number
     * @param pageSize The page size
     * @return The paged list of library documents
     */
    @NonNull
    public NetworkResponse getLibraryDocuments(Context context, String tenantCode, String libraryKey, int page, int pageSize) {

        NetworkResponse networkResponse = this.getLibraryDocumentsFromAPI(context, tenantCode, libraryKey, page, pageSize);

        if (networkResponse.success) {

            ArrayList<LibraryDocument> libraryDocuments = new ArrayList<>();

            // Parse JSON data
            String data = "";
            try {
                // A non-String data leaves "" here. That fails to parse and ends in
                // ErrorUnableToLoad.
                data = (String)networkResponse.data;
            } catch (Exception e) { }

            JSONArray json = null;

            try {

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
                            // A null from parseLibraryDocumentJSON drops that document without
                            // logging.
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
     * @param page The page number
     * @return The paged list of user's library documents
     */
    @NonNull
    public NetworkResponse getMyLibraryDocuments(Context context, String tenantCode, int page) {

        NetworkResponse networkResponse = this.getMyLibraryDocumentsFromAPI(context, tenantCode, page);

        if (networkResponse.success) {

            ArrayList<LibraryDocument> libraryDocuments = new ArrayList<>();

            // Parse JSON data
            String data = "";
            try {
                // A non-String data leaves "" here. That fails to parse and ends in
                // ErrorUnableToLoad.
                data = (String)networkResponse.data;
            } catch (Exception e) { }

            JSONArray json = null;

            try {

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
                            // A null from parseLibraryDocumentJSON drops that document without
                            // logging.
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

        NetworkResponse networkResponse = this.getMyFavoriteLibraryDocumentsFromAPI(context, tenantCode);

        if (networkResponse.success) {

            ArrayList<LibraryDocument> libraryDocuments = new ArrayList<>();

            // Parse JSON data
            String data = "";
            try {
                // A non-String data leaves "" here. That fails to parse and ends in
                // ErrorUnableToLoad.
                data = (String)networkResponse.data;
            } catch (Exception e) { }

            JSONArray json = null;

            try {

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
                            // A null from parseLibraryDocumentJSON drops that document without
                            // logging.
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

        NetworkResponse networkResponse = this.getLibraryListFromAPI(context, tenantCode);

        if (networkResponse.success) {

            ArrayList<Library> libraryList = new ArrayList<>();

            // Parse JSON data
            String data = "";
            try {
                // A non-String data leaves "" here. That fails to parse and ends in
                // ErrorUnableToLoad.
                data = (String)networkResponse.data;
            } catch (Exception e) { }

            JSONArray json = null;

            try {

                json = new JSONArray(data);

            } catch (JSONException e) {

                Log.w(TAG, "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                if (e.getMessage() == null) { e.printStackTrace(); }

            }

            if (json != null) {

                if (json.length() > 0) {

                    for (int i = 0; i < json.length(); i++) {

                        // optJSONObject gives null for elements that are not objects, so those are
                        // skipped without an exception. The document lists use getJSONObject,
                        // which throws instead.
                        JSONObject jsonObject = json.optJSONObject(i);
                        if (jsonObject != null) {

                            String libraryKey = jsonObject.optString("LibraryKey");
                            String libraryName = jsonObject.optString("LibraryName");
                            String libraryDescription = jsonObject.optString("LibraryDescription");
                            String libraryUrl = jsonObject.optString("LibraryUrl");
                            int entryCount = jsonObject.optInt("EntryCount");
                            // CanPost defaults to false when the key is missing or not a boolean.
                            boolean canPost = jsonObject.optBoolean("CanPost", false);
                            // CanView defaults to true when the key is missing or not a boolean.
                            boolean canView = jsonObject.optBoolean("CanView", true);
                            // These stay empty strings when the entry has no Community object.
                            String communityKey = "";
                            String communityName = "";

                            JSONObject community = jsonObject.optJSONObject("Community");
                            if (community != null) {

                                communityKey = community.optString("CommunityKey");
                                communityName = community.optString("CommunityName");

                            }

                            // Libraries the API marks CanView false are left out of the list.
                            // Entries without the key are kept.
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

        NetworkResponse networkResponse = this.addLibraryDocumentToFavoritesInAPI(context, tenantCode, documentKey);

        // A success is handed back unchanged, data included. A failure is rebuilt so it always
        // carries a message, falling back to ErrorServiceUnavailable rather than the
        // ErrorUnableToLoad used by the read calls.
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
     * Removes library document from favorites list
     * @param context The current context
     * @param documentKey The key for the document to remove
     */
    @NonNull
    public NetworkResponse removeLibraryDocumentFromFavorites(Context context, String tenantCode, String documentKey) {

        // Same handling as addLibraryDocumentToFavorites: success passed through unchanged,
        // failure given ErrorServiceUnavailable when the API sent no message.
        NetworkResponse networkResponse = this.removeLibraryDocumentFromFavoritesInAPI(context, tenantCode, documentKey);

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
     * Add a recommendation for a document
     * @param context The current context
     * @param documentKey The key for the document to recommend
     */
    @NonNull
    public NetworkResponse addLibraryDocumentRecommendation(Context context, String tenantCode, String documentKey) {

        // Same handling as addLibraryDocumentToFavorites: success passed through unchanged,
        // failure given ErrorServiceUnavailable when the API sent no message.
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

        // Same handling as addLibraryDocumentToFavorites: success passed through unchanged,
        // failure given ErrorServiceUnavailable when the API sent no message.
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

}
