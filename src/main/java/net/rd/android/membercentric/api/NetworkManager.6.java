package net.rd.android.membercentric.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonReader;
import android.util.Log;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.parser.CommunitiesParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles network requests to load remote data.
 */
public class NetworkManager {
    private String c_tenantCatalog = "";
    /**
     * These caches are keyed by session key. Hashtable rejects null keys, so a null session key
     * throws NullPointerException in clearAllCachedData(String).
     */
    private Hashtable<String, String> c_userProfiles = new Hashtable<>();
    private Hashtable<String, String> c_contactList = new Hashtable<>();

    /**
     * Fetches the code of conduct text. On success, data is the "Body" of the last array entry, or
     * "" when the array is empty. A response that is not a JSON array becomes a failure.
     */
    @NonNull
    public NetworkResponse getCodeOfConduct(Context context, String sessionKey) {
        NetworkResponse result = getCodeOfConductFromAPI(context, sessionKey);
        if (result.success) {
            String resultObject = (String)result.data;
            String codeOfConduct = "";
            // process data and reply back
            JSONArray reader = null;
            try {
                reader = new JSONArray(resultObject);
            }
            catch (JSONException e) {
                Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
                // The stack trace is printed only when the exception carries no message, since the
                // warning above would otherwise say nothing useful.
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
                            // optString returns "" when an entry has no "Body", so such an entry
                            // still overwrites the text taken from any earlier entry.
                            codeOfConduct = nextMessage.optString("Body");
                        }
                        catch (JSONException e) {
                            // An entry that is not a JSON object is skipped and leaves the
                            // previously collected body in place.
                            Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
                        }
                    }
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
            // A message from the lower layer is passed through as is. A generic load error is used
            // only when it has none.
            if (result.message != null) {
                return new NetworkResponse(false, result.message);
            }
            else {
                return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
            }
        }
    }

    /**
     * Records acceptance of the code of conduct. The request counts as successful only when the
     * server's reply confirms it as described below.
     */
    @NonNull
    public NetworkResponse acceptCodeOfConduct(Context context, String sessionKey) {
        NetworkResponse result = acceptCodeOfConductInAPI(context, sessionKey);
        if (result.success) {
            String resultObject = (String)result.data;
            // look at JSON response to determine whether the update succeeded (expect an array whose first element is a "true" boolean value)
            try {
                JSONArray reader = new JSONArray(resultObject);
                // Passes only when element 0 is boolean true (org.json also accepts the string
                // "true"). An empty array or a non-boolean value makes getBoolean throw, which the
                // catch below turns into a failure.
                if (reader.getBoolean(0)) {
                    // The original response is returned unchanged, so its data is still the raw
                    // response text.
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
     * This clears only the entries for one session. The tenant catalog is shared by all sessions
     * and is kept.
     */
    public void clearAllCachedData(String sessionKey) {
        c_contactList.remove(sessionKey);
        c_userProfiles.remove(sessionKey);
    }

    /**
     * This drops every session's entries and resets the tenant catalog to "".
     */
    public void clearAllCachedData() {
        c_contactList.clear();
        c_userProfiles.clear();
        c_tenantCatalog = "";
    }


    @NonNull
    private NetworkResponse getTenantCatalogFromAPI(Context context, @Nullable String restrictedToTenantKey) {
        URL url = null;
        // A non-empty tenant key restricts the query to one branded tenant and is upper-cased
        // first, so "abc" becomes ".../Tenants/Branded/ABC". A null or empty key requests the full
        // tenant list.
        if (restrictedToTenantKey != null && restrictedToTenantKey.length() > 0) {
            try {
                url = new URL("https://api-gateway.example/Tenants/Branded/" + restrictedToTenantKey.toUpperCase());
            } catch (MalformedURLException e) {
                Log.e("NetworkManager", "Malformed URL: " + e.getMessage());
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        } else {
            try {
                url = new URL("https://api-gateway.example/Tenants");
            } catch (MalformedURLException e) {
                Log.e("NetworkManager", "Malformed URL: " + e.getMessage());
                return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }
        }
        // This request goes through doHttpPost with no session key and no body, unlike the
        // per-session API calls.
        return doHttpPost(context, url, "post", null);
    }

    @NonNull
    private NetworkResponse getSelfProfileFromAPI(Context context, String sessionKey) {
        URL url = getHlApiUrl("Contacts/GetWhoAmI", null);
        NetworkResponse result = doAPIRequest(context, url, null, sessionKey, null);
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
    private NetworkResponse getUserProfileFromAPI(Context context, String sessionKey, String contactKey, boolean familyKey) {
        URL url;
        String keyName;
        // familyKey only switches which query parameter carries contactKey. The key value itself
        // is passed through unchanged.
        if (familyKey) {
            keyName = "&legacyContactKey=";
        }
        else {
            keyName = "&contactKey=";
        }
        url = getHlApiUrl("Contacts/GetContact", keyName + contactKey);
        NetworkResponse result = doAPIRequest(context, url, null, sessionKey, null);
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
    private NetworkResponse getCommunitiesFromAPI(Context context, String sessionKey, String listName) {
        // return a list of viewable communities
        String APIMethod = "GetViewableCommunities";
        // A null or unrecognised listName falls back to GetViewableCommunities.
        if (listName != null) {
            if (listName.equals("mine")) {
                APIMethod = "GetMyCommunities";
            }
            else if (listName.equals("canJoin")) {
                APIMethod = "GetCommunitiesICanJoin";
            }
        }
        URL url = getHlApiUrl("Communities/" + APIMethod, "includeStatistics=true");
        AuthToken token = PreferencesManager.getAuthToken(context, sessionKey);
        // With no stored token for this session, the call fails as an expired session without
        // touching the network.
        if (token == null) {
            return new NetworkResponse(false, context.getString(R.string.ErrorSessionExpired));
        }
        // The token is refreshed before the headers are built, so the headers below must read from
        // the returned token and not the one loaded from preferences.
        token = AuthenticationManager.getInstance().ensureTokenFreshness(context, token);

        // open up JSON reading stream off of URL
        JsonReader reader = null;
        HttpURLConnection connection = null;
        List<Community> communityData = null;
        int responseCode = -1;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("HLIAMKey", token.getIamKey());
            connection.setRequestProperty("HLAuthToken", token.getToken());
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", context.getString(R.string.UserAgentString));
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // The JSON is parsed straight off the response stream, so a malformed body fails
            // inside the parser instead of at a separate read step.
            reader = new JsonReader(new InputStreamReader(connection.getInputStream()));
            // set up Community parser with the stream
            CommunitiesParser parser = new CommunitiesParser();
            communityData = parser.readJsonStream(reader);
        }
        catch(Exception e) {
            // The exception is swallowed here. The failure is reported through the null
            // communityData check below.
            Log.e("NetworkManager", "Exception caught while attempting to capture social directory input stream: " + e.getMessage());
            e.printStackTrace();
        }
        finally {
            // The reader is closed before the connection is disconnected. Errors here are logged
            // only and do not change the result.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (connection != null) {
                    connection.disconnect();
                    // The status code is read only when a connection object exists. If opening the
                    // connection failed, responseCode stays at -1 and the request falls through to
                    // the generic "unknown status code" failure below.
                    responseCode = connection.getResponseCode();
                }
            } catch (Exception ex) {
                Log.e("NetworkManager", "Exception caught while closing social directory connection: " + ex.getMessage());
                if (ex.getMessage() == null) {
                    ex.printStackTrace();
                }
            }
        }

        // Success depends only on the parser having produced a list, not on the HTTP status. Any
        // exception while connecting or parsing leaves communityData null and turns the call into
        // a failure.
        if (communityData != null) {
            // loaded successfully
            return new NetworkResponse(true, null, communityData);
        }
        else {
            // Only a 401 is reported as bad credentials. Every other outcome, including -1 when no
            // response was read, is reported as service unavailable.
            if (responseCode == 401) {
                Log.e("NetworkManager", "INVALID CREDENTIALS for request: " + url.toString());
                return new NetworkResponse(false, context.getString(R.string.LoginMessageInvalidCredentials));
            }

            Log.e("NetworkManager", "Received unknown status code (" + responseCode + "); request failed.");
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        }
    }

    @NonNull
    private NetworkResponse getCommunityMembersFromAPI(Context context, String sessionKey, String communityKey, int startRecord, int endRecord) {
        URL url = getHlApiUrl("Communities/GetCommunityMembers", null);
        JSONObject payload = new JSONObject();
        try {
            payload.put("CommunityKey", communityKey);
            payload.put("StartRecord", startRecord);
            payload.put("EndRecord", endRecord);
        }
        catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of member list request: " + e.getMessage());
            // Returns a failure with no message if the payload cannot be built.
            return new NetworkResponse(false);
        }
        NetworkResponse result = doAPIRequest(context, url, "post", sessionKey, payload.toString());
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
    private NetworkResponse getLibraryDocumentFromAPI(Context context, String sessionKey, String documentKey) {
        URL url = getHlApiUrl("ResourceLibrary/GetLibraryDocument", "documentKey=" + documentKey);
        NetworkResponse result = doAPIRequest(context, url, null, sessionKey, null);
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
    private NetworkResponse getLibraryDocumentsFromAPI(Context context, String sessionKey, String libraryKey, int daysBack, int maxRecords) {
        URL url = getHlApiUrl("ResourceLibrary/GetLibraryDocuments", null);
        JSONObject payload = new JSONObject();
        try {
            // putOpt leaves "LibraryKey" out of the payload entirely when libraryKey is null.
            payload.putOpt("LibraryKey", libraryKey);
            // A non-positive daysBack or maxRecords is replaced with 9999. For example, daysBack 0
            // and maxRecords -1 send {"DaysBack":9999,"MaxRecords":9999}.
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
        NetworkResponse result = doAPIRequest(context, url, "post", sessionKey, payload.toString());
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
    private NetworkResponse getMyLibraryDocumentsFromAPI(Context context, String sessionKey, int maxRecords) {
        // maxRecords is sent exactly as given. There is no substitution for zero or negative
        // values, unlike the payload built for GetLibraryDocuments.
        URL url = getHlApiUrl("ResourceLibrary/GetMyLibraryDocuments", "maxRecords=" + maxRecords);
        NetworkResponse result = doAPIRequest(context, url, null, sessionKey, null);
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
    private NetworkResponse getMyFavoriteLibraryDocumentsFromAPI(Context context, String sessionKey) {
        URL url = getHlApiUrl("ResourceLibrary/GetFavorites", null);
        // This request always sends an empty JSON object as its body rather than no body at all.
        NetworkResponse result = doAPIRequest(context, url, "post", sessionKey, "{}");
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
    private NetworkResponse getLibraryListFromAPI(Context context, String sessionKey) {
        URL url = getHlApiUrl("ResourceLibrary/GetLibraryList", null);
        NetworkResponse result = doAPIRequest(context, url, null, sessionKey, null);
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
    private NetworkResponse addLibraryDocumentToFavoritesInAPI(Context context, String sessionKey, String documentKey) {
        // A null or empty documentKey adds no key parameter, and the request is still sent.
        URL url = getHlApiUrl("ResourceLibrary/AddToFavorites", (documentKey == null || documentKey.length() < 1) ? "" : "&documentKey=" + documentKey);
        NetworkResponse result = doAPIRequest(context, url, "post", sessionKey, null);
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
    private NetworkResponse removeLibraryDocumentFromFavoritesInAPI(Context context, String sessionKey, String documentKey) {
        URL url = getHlApiUrl("ResourceLibrary/RemoveFromFavorites", (documentKey == null || documentKey.length() < 1) ? "" : "&documentKey=" + documentKey);
        // Removal uses the "delete" method, while adding uses "post".
        NetworkResponse result = doAPIRequest(context, url, "delete", sessionKey, null);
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
    private NetworkResponse addLibraryDocumentRecommendationInAPI(Context context, String sessionKey, String documentKey) {
        URL url = getHlApiUrl("ResourceLibrary/RecommendDocument", (documentKey == null || documentKey.length() < 1) ? "" : "&documentKey=" + documentKey);
        NetworkResponse result = doAPIRequest(context, url, "post", sessionKey, null);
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
    private NetworkResponse removeLibraryDocumentRecommendationInAPI(Context context, String sessionKey, String documentKey) {
        URL url = getHlApiUrl("ResourceLibrary/DeleteDocumentRecommendation", (documentKey == null || documentKey.length() < 1) ? "" : "&documentKey=" + documentKey);
        NetworkResponse result = doAPIRequest(context, url, "delete", sessionKey, null);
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
    private NetworkResponse createLibraryCommentInAPI(Context context, String sessionKey, String documentKey, String commentBody) {
        URL url = getHlApiUrl("ResourceLibrary/AddComment", (documentKey == null || documentKey.length() < 1) ? "" : "&documentKey=" + documentKey);
        JSONObject payload = new JSONObject();
        try {
            payload.put("CommentBody", commentBody);
        }
        catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of comment creation request: " + e.getMessage());
            return new NetworkResponse(false);
        }
        NetworkResponse result = doAPIRequest(context, url, "post", sessionKey, payload.toString());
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
    private NetworkResponse editLibraryCommentInAPI(Context context, String sessionKey, String commentKey, String commentBody) {
        // The comment key goes into the "documentCommentKey" parameter. Only the new body text
        // travels in the JSON payload.
        URL url = getHlApiUrl("ResourceLibrary/UpdateComment", (commentKey == null || commentKey.length() < 1) ? "" : "&documentCommentKey=" + commentKey);
        JSONObject payload = new JSONObject();
        try {
            payload.put("CommentBody", commentBody);
        }
        catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of comment edit request: " + e.getMessage());
            return new NetworkResponse(false);
        }
        NetworkResponse result = doAPIRequest(context, url, "post", sessionKey, payload.toString());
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
    private NetworkResponse deleteLibraryCommentInAPI(Context context, String sessionKey, String commentKey) {
        URL url = getHlApiUrl("ResourceLibrary/DeleteComment", (commentKey == null || commentKey.length() < 1) ? "" : "&documentCommentKey=" + commentKey);
        NetworkResponse result = doAPIRequest(context, url, "delete", sessionKey, null);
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
    private NetworkResponse createLibraryRelatedLinkInAPI(Context context, String sessionKey, String documentKey, String url) {
        // The endpoint is held in apiUrl because the url parameter is the link being attached,
        // which is sent in the payload.
        URL apiUrl = getHlApiUrl("ResourceLibrary/AddRelatedLink", (documentKey == null || documentKey.length() < 1) ? "" : "&documentKey=" + documentKey);
        JSONObject payload = new JSONObject();
        try {
            payload.put("Url", url);
        }
        catch (Exception e) {
            Log.e("NetworkManager", "Unable to generate body of related link creation request: " + e.getMessage());
            return new NetworkResponse(false);
        }
        NetworkResponse result = doAPIRequest(context, apiUrl, "post", sessionKey, payload.toString());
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
    private NetworkResponse deleteLibraryRelatedLinkInAPI(Context context, String sessionKey, String linkKey) {
        URL url = getHlApiUrl("ResourceLibrary/DeleteRelatedLink", (linkKey == null || linkKey.length() < 1) ? "" : "&relatedLinkKey=" + linkKey);
        NetworkResponse result = doAPIRequest(context, url, "delete", sessionKey, null);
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


}
