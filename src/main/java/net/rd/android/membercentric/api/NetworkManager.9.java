package net.rd.android.membercentric.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.AuthToken;
import org.json.JSONObject;

/**
 * Sends requests to the push gateway and the members REST API and turns each outcome into a
 * NetworkResponse. The request helpers throw IllegalArgumentException for a null URL. Other
 * failures come back with success false.
 */
public class NetworkManager {

    /**
     * Registers this device with the push gateway. accountGUID is sent as tenantCode and also
     * picks the auth token in doAPIRequest. Success needs a 200/201/202/204 reply and a JSON body
     * whose "success" is 1.
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    private NetworkResponse registerForNotificationsInAPI(Context context, String accountGUID, String accountPassword, int badgeNumber, boolean isBrandedSolution, String solutionIdentifier) {
        URL url = null;

        //get url
        try {
            url = new URL("https://push-gateway.example/Device/Register");
        }
        catch (MalformedURLException malEx) {
            //this shouldn't happen; fail the request if it does
            Log.e("NetworkManager", "Malformed URL: " + malEx.getMessage());
            return new NetworkResponse(false);
        }

        //build and send the request
        JSONObject jsonRequestObj = new JSONObject();
        try {
            jsonRequestObj.put("tenantCode", accountGUID);
            jsonRequestObj.put("contactKey", accountPassword);
            jsonRequestObj.put("deviceToken", getDeviceToken(context));
            // The gateway gets the badge count and flags as strings, so 3 becomes "3" and true
            // becomes "true".
            jsonRequestObj.put("badgeNumber", String.valueOf(badgeNumber));
            jsonRequestObj.put("isBranded", String.valueOf(isBrandedSolution));
            jsonRequestObj.put("platform", "android-gcm");
            jsonRequestObj.put("skipRegistration", "false");
            jsonRequestObj.put("deviceIdentifier", solutionIdentifier);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to build request body: " + ex.getMessage());
            // The stack trace is printed only when the message is null, so a failure always logs
            // some detail.
            if (ex.getMessage() == null) ex.printStackTrace();
            return new NetworkResponse(false);
        }

        NetworkResponse networkResponse = doAPIRequest(context, url, "post", accountGUID, jsonRequestObj.toString());

        if (networkResponse.success) {
            try {
                String responseString = (String)networkResponse.data;
                JSONObject jsonObj = new JSONObject(responseString);
                // optInt gives 0 when "success" is missing or not numeric, so such a body counts
                // as a failure.
                if (jsonObj.optInt("success") == 1) {
                    return networkResponse;
                }
                else {
                    Log.e("NetworkManager", "Device registration failed: [" + jsonObj.optString("status code") + "] " + jsonObj.optString("error"));
                    return new NetworkResponse(false);
                }
            }
            catch (Exception ex) {
                // A body that isn't a JSON object ends up here, and the request fails with no
                // message.
                Log.e("NetworkManager", "Unable to parse response");
                return new NetworkResponse(false);
            }
        }
        else {
            // Transport failures keep the helper's message. ErrorUnableToLoad is used only when
            // that message is null.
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
     * and accountGUID only picks the auth token.
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    private NetworkResponse unregisterForNotificationsInAPI(Context context, String accountGUID, String accountPassword) {
        URL url = null;

        //get url
        try {
            url = new URL("https://push-gateway.example/Device/Remove");
        }
        catch (MalformedURLException malEx) {
            //this shouldn't happen; fail the request if it does
            Log.e("NetworkManager", "Malformed URL: " + malEx.getMessage());
            return new NetworkResponse(false);
        }

        //build and send the request
        JSONObject jsonRequestObj = new JSONObject();
        try {
            jsonRequestObj.put("contactKey", accountPassword);
            jsonRequestObj.put("deviceToken", getDeviceToken(context));
            jsonRequestObj.put("skipUnregistration", "false");
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to build request body: " + ex.getMessage());
            if (ex.getMessage() == null) ex.printStackTrace();
            return new NetworkResponse(false);
        }

        NetworkResponse networkResponse = doAPIRequest(context, url, "post", accountGUID, jsonRequestObj.toString());

        if (networkResponse.success) {
            try {
                String responseString = (String)networkResponse.data;
                JSONObject jsonObj = new JSONObject(responseString);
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
     * Subscribes to notifications for one discussion. Keys here start with a capital letter,
     * unlike the device endpoints.
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    private NetworkResponse registerForCommunityNotificationsInAPI(Context context, String accountGUID, String accountPassword, String discussionGUID, String optionGUID) {
        URL url = null;

        //get url
        try {
            url = new URL("https://push-gateway.example/Subscription");
        }
        catch (MalformedURLException malEx) {
            //this shouldn't happen; fail the request if it does
            Log.e("NetworkManager", "Malformed URL: " + malEx.getMessage());
            return new NetworkResponse(false);
        }

        //build and send the request
        JSONObject jsonRequestObj = new JSONObject();
        try {
            jsonRequestObj.put("TenantCode", accountGUID);
            jsonRequestObj.put("ContactKey", accountPassword);
            jsonRequestObj.put("DiscussionKey", discussionGUID);
            jsonRequestObj.put("SubscriptionOption", optionGUID);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Unable to build request body: " + ex.getMessage());
            if (ex.getMessage() == null) ex.printStackTrace();
            return new NetworkResponse(false);
        }

        NetworkResponse networkResponse = doAPIRequest(context, url, "post", accountGUID, jsonRequestObj.toString());

        if (networkResponse.success) {
            try {
                String responseString = (String)networkResponse.data;
                // Success is a case-sensitive substring test. Any body containing "Success"
                // passes, and the body is never parsed as JSON.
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
     * Reads the subscription state for one discussion with a GET that has no body.
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    private NetworkResponse getCommunityNotificationStatusInAPI(Context context, String accountGUID, String accountPassword, String discussionGUID) {
        URL url = null;
        String getVars = "";

        //build query string
        if (accountPassword != null && accountPassword.length() > 0) {
            // The first parameter starts with "?" and any later one with "&", so either can be
            // left out. With both set, the URL ends "/Subscription/?ContactKey=k&DiscussionKey=d".
            // With neither, it ends "/Subscription/".
            getVars += (getVars.contains("?") ? "&ContactKey=" : "?ContactKey=") + accountPassword;
        }
        if (discussionGUID != null && discussionGUID.length() > 0) {
            getVars += (getVars.contains("?") ? "&DiscussionKey=" : "?DiscussionKey=") + discussionGUID;
        }

        //get url
        try {
            url = new URL("https://push-gateway.example/Subscription/" + getVars);
        }
        catch (MalformedURLException malEx) {
            malEx.printStackTrace();
        }

        //make the request
        NetworkResponse networkResponse = doAPIRequest(context, url, "get", accountGUID, null);

        if (networkResponse.success) {
            try {
                String responseString = (String)networkResponse.data;
                // A reply whose text lacks "SubscriptionOption" counts as a failure even when the
                // status was a success.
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
     * Plain GET with no auth headers. Only the four success codes with a readable body return
     * success.
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    private NetworkResponse doHttpGet(Context context, URL url) {
        if (url == null) {
            throw new IllegalArgumentException("Cannot perform network request: URL is required.");
        }

        BufferedInputStream in = null;
        HttpURLConnection connection = null;
        String responseString = null;
        int responseCode = -1;
        try {
            connection = (HttpURLConnection)url.openConnection();

            connection.setDoInput(true);
            in = new BufferedInputStream(connection.getInputStream());
            // getInputStream throws for error status codes. Those cases land in the catch with
            // responseString still null and end as ErrorServiceUnavailable.
            responseString = readStream(in, "UTF-8");
            responseCode = connection.getResponseCode();
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Exception caught while attempting to open connection for HTTP GET: " + ex.getMessage());
            if (ex.getMessage() == null) ex.printStackTrace();
        }
        finally {
            //always disconnect when done
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (responseString != null) {
            // Only these four codes count as success. Every other 2xx and all 3xx replies fail.
            if (responseCode == 200 || responseCode == 202 || responseCode == 204 || responseCode == 201) {
                //valid response; try to parse the response string
                try {
                    // An empty body still succeeds, just without data.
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

        // Reached when opening the connection or reading the body threw.
        return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
    }

    /**
     * Only "delete" and "put" set a method before the body check. "post" sets POST only when
     * jsonString is non-empty. Any other value keeps the connection's default method.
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
            connection.setDoOutput(true);

            if (requestMethod.equalsIgnoreCase("delete")) {
                connection.setRequestMethod("DELETE");
            }
            else if (requestMethod.equalsIgnoreCase("put")) {
                connection.setRequestMethod("PUT");
            }

            if (jsonString != null && jsonString.length() > 0 && requestMethod.equalsIgnoreCase("post")) {
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                // 0 asks for the default chunk length, so the body length isn't declared up front.
                connection.setChunkedStreamingMode(0);
                out = new BufferedOutputStream(connection.getOutputStream());
                out.write(jsonString.getBytes("UTF-8"));
                out.flush();
                out.close();
            }

            in = new BufferedInputStream(connection.getInputStream());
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

        return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
    }

    /**
     * Authenticated request. The token is looked up by accountGUID and refreshed before use. With
     * no stored token it returns ErrorSessionExpired without touching the network.
     */
    @SuppressWarnings("SameParameterValue")
    @NonNull
    private NetworkResponse doAPIRequest(Context context, URL url, String requestMethod, String accountGUID, String postBody) {
        if (url == null) {
            throw new IllegalArgumentException("Cannot perform network request: URL is required.");
        }

        AuthToken doAPIAuthToken = PreferencesManager.getAuthToken(context, accountGUID);
        if (doAPIAuthToken != null) {
            //check the current auth token; refresh it if necessary
            doAPIAuthToken = AuthenticationManager.getInstance().ensureTokenFreshness(context, doAPIAuthToken);
        }
        else {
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

            // These headers use the token returned by ensureTokenFreshness, not the stored one, so
            // a refreshed token is what gets sent.
            connection.setRequestProperty("HLIAMKey", doAPIAuthToken.getIamKey());
            connection.setRequestProperty("HLAuthToken", doAPIAuthToken.getToken());
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", context.getString(R.string.UserAgentString));

            connection.setDoInput(true);
            // With caching off, each call reaches the server.
            connection.setUseCaches(false);

            if (requestMethod != null && requestMethod.length() > 0) {
                // Locale.US makes the uppercasing independent of the device locale, so "post"
                // always becomes "POST".
                connection.setRequestMethod(requestMethod.toUpperCase(Locale.US));
            }
            else {
                connection.setRequestMethod("GET");
            }

            // A null or empty body means no output and no Content-Type. The subscription status
            // GET relies on this.
            if (postBody != null && postBody.length() > 0) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The fixed length must be the UTF-8 byte count, not the char count. For example,
                // "café" is 4 chars but 5 bytes, and a mismatch makes the write fail.
                connection.setFixedLengthStreamingMode(postBody.getBytes("UTF-8").length);
                out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                out.write(postBody);
                out.flush();
                out.close();
            }

            // The status is read first, so error codes don't throw here. Bodies are read only
            // below 400, so a 401 or 405 leaves responseString null.
            responseCode = connection.getResponseCode();

            if (responseCode < 400) {
                if (connection.getInputStream() != null) {
                    in = new BufferedInputStream(connection.getInputStream());
                    responseString = readStream(in, "UTF-8");
                    in.close();
                }
                // Error stream text is only logged below and is never returned to the caller.
                if (connection.getErrorStream() != null) {
                    in = new BufferedInputStream(connection.getErrorStream());
                    errorResponseString = readStream(in, "UTF-8");
                    in.close();
                }
            }
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Exception caught while attempting to open connection for API request: " + ex.getMessage());
            ex.printStackTrace();
        }
        finally {
            //always disconnect when done
            if (connection != null) {
                try {
                    // disconnect is guarded so an exception in the finally block can't replace the
                    // response built below.
                    connection.disconnect();
                }
                catch (Exception ex) {
                    Log.e("NetworkManager", "Exception caught while attempting to terminate API request connection: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }

        if (errorResponseString != null && errorResponseString.length() > 0) Log.e("NetworkManager", "Error response: " + errorResponseString);

        // The same four codes count as success. responseCode stays -1 when the connection threw,
        // and that falls through to the unknown-status branch.
        if (responseCode == 200 || responseCode == 202 || responseCode == 204 || responseCode == 201) {
            //valid response
            //try to parse the response string
            try {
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
            // 401 and 405 get their own messages. Every other code, -1 included, maps to
            // ErrorServiceUnavailable.
            if (responseCode == 401) {
                Log.e("NetworkManager", "INVALID CREDENTIALS for request: " + url.toString());
                return new NetworkResponse(false, context.getString(R.string.LoginMessageInvalidCredentials));
            }
            else if (responseCode == 405) {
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
     * Builds a members API URL for an endpoint plus an optional query. Returns null when the
     * endpoint is null or empty, or when the URL is malformed.
     */
    @SuppressWarnings("SameParameterValue")
    @Nullable
    private URL getHlApiUrl(String endpointVal, String getVarsStr) {
        if (endpointVal == null || endpointVal.length() == 0) {
            return null;
        }

        String apiUrlStr = "https://rest.members.example/api/v2.0/" + endpointVal;

        if (getVarsStr != null && getVarsStr.length() > 0) {
            apiUrlStr += "?";
            // One leading "&" is dropped so callers can build the query as "&k=v" pairs. For
            // example, "&a=1&b=2" gives "<endpoint>?a=1&b=2".
            if (getVarsStr.startsWith("&")) getVarsStr = getVarsStr.substring(1);
            apiUrlStr += getVarsStr;
        }

        URL url = null;

        try {
            url = new URL(apiUrlStr);
        }
        catch (Exception ex) {
            Log.e("NetworkManager", "Malformed URL");
            return null;
        }

        return url;
    }

}
