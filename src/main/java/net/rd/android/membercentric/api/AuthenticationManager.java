package net.rd.android.membercentric.api;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.locks.ReentrantLock;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.UserCredentials;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * A singleton for interfacing with the authentication web service.
 */
@SuppressWarnings("unused")
public class AuthenticationManager {
    // Support locking mechanisms
    private final ReentrantLock lock = new ReentrantLock(false);

    /**
     * Initializes a new instance of the AuthenticationManager class.
     */
    private AuthenticationManager() {
    }

    /*
     * A simple singleton wrapper for static reference.
     */
    private static AuthenticationManager ourInstance = new AuthenticationManager();

    /**
     * Returns the one-and-only instance of the AuthenticationManager.
     */
    public static AuthenticationManager getInstance() {
        return ourInstance;
    }

    private static final String TAG = "AuthenticationManager";

    /**
     * Returns an auth token for the specified user credentials.
     *
     * @param context The context to use for resources.
     * @param iamKey The IAM key to use to generate the token.
     * @param credentials The user credentials to use to generate the token.
     * @param tenantCode The tenant code for which the token assignment is made/granted.
     *
     * @return A new AuthToken on success, null otherwise.
     */
    public AuthToken getToken(Context context, String iamKey, UserCredentials credentials, String tenantCode) {
        AuthToken token = null;

        try {
            lock.lock();

            URL url = new URL(Tools.serviceUrl("https://api.connectedcommunity.org/api/v2.0/Authentication/GetLogin?username=") +
                URLEncoder.encode(credentials.username, "UTF-8") + "&password=" +
                URLEncoder.encode(credentials.password, "UTF-8"));

            HttpURLConnection conn = null;
            InputStream in = null;
            int responseCode = -1;
            String responseText = null;

            try {
                conn = (HttpURLConnection) url.openConnection();

                // Set headers
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("HLIAMKey", iamKey);

                // Set up some user-agent information to help HSP's
                conn.setRequestProperty("User-Agent", context.getString(R.string.UserAgentString));

                conn.setUseCaches(false);
                conn.setDoInput(true);

                // Read response data
                in = new BufferedInputStream(conn.getInputStream());
                responseText = readStream(in, "UTF-8");
                responseCode = conn.getResponseCode();
            } catch (Exception e) {
                Log.e(TAG, "Exception caught while attempting to open connection to obtain new auth token");
                e.printStackTrace();
            } finally {
                // Close connection
                if (conn != null) {
                    conn.disconnect();
                }
            }

            NetworkResponse serverResponse;

            if (responseText == null) {
                serverResponse = new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            } else if ((responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_ACCEPTED) || (responseCode == HttpURLConnection.HTTP_NO_CONTENT) || (responseCode == HttpURLConnection.HTTP_CREATED)) {
                try {
                    if (responseText.length() > 0) {
                        serverResponse = new NetworkResponse(true, null, responseText);
                    } else {
                        serverResponse = new NetworkResponse(true);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Request returned OK, but couldn't parse the response: " + e.getMessage());

                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }

                    serverResponse = new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
                }
            } else {
                Log.e(TAG, "Received unknown status code (" + responseCode + "); request failed.");

                serverResponse = new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
            }

            if (serverResponse.success && serverResponse.data != null) {
                try {
                    String json = (String) serverResponse.data;
                    JSONObject jsonObj = new JSONObject(json);

                    if (jsonObj.has("Token")) {
                        token = new AuthToken(jsonObj.getString("Token"), iamKey, tenantCode, DateTime.now());

                        // Store the token in the preferences as well
                        PreferencesManager.setAuthToken(context, token.getTenantCode(), token);
                    } else {
                        Log.e(TAG, "Token request succeeded, but response was invalid");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Token request succeeded, but failed to parse server response");
                    e.printStackTrace();
                    token = null;
                }
            } else {
                // Login failed
                if ((serverResponse.message != null) && (serverResponse.message.equals(context.getString(R.string.LoginMessageInvalidCredentials)))) {
                    // Invalid authentication credentials
                    PreferencesManager.clearCredentials(context, tenantCode);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Token acquisition failed:");
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        return token;
    }

    /**
     * Forces a refresh from the web service for the specified token if it is due for a refresh.
     *
     * @param context The context to use for resources.
     * @param token   The existing token that needs to be refreshed.  Its tenant code and IAM key are required.
     *
     * @return An auth token, refreshed from the web service if necessary, or null on failure.
     */
    public AuthToken ensureTokenFreshness(Context context, AuthToken token) {
        AuthToken result = null;

        try {
            lock.lock();

            if (token == null || token.getTenantCode() == null || token.getTenantCode().length() == 0 || token.getIamKey() == null || token.getIamKey().length() == 0) {
                throw new IllegalArgumentException("A valid token is required.");
            }

            // Refresh the token if necessary (no creation date or older than 22 hours).
            final int MIN_HOURS_TO_REFRESH = 22;
            DateTime createdOn = token.getCreatedOn();

            if (createdOn != null && !createdOn.plusHours(MIN_HOURS_TO_REFRESH).isBeforeNow()) {
                // Current token is acceptable for this request.
                result = token;
            } else {
                // Get credentials from the user preferences.
                UserCredentials credentials = PreferencesManager.getCredentials(context, token.getTenantCode());

                // Retrieve a new token.
                result = getToken(context, token.getIamKey(), credentials, token.getTenantCode());
            }
        } catch (Exception e) {
            Log.e(TAG, "Token acquisition failed:");
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        return result;
    }

    /**
     * Returns the specified stream as a string.
     *
     * @param stream The stream to read.
     * @param encoding The string encoding to use.
     *
     * @return A string containing the text/contents of the stream.
     *
     * @throws IOException The stream could not be read.
     */
    private String readStream(InputStream stream, String encoding) throws IOException {
        byte[] bytes = readByteStream(stream);
        return new String(bytes, encoding);
    }

    /**
     * Returns the specified stream as an array of bytes.
     *
     * @param stream The stream to read.
     *
     * @return An array of bytes containing the text/contents of the stream.
     *
     * @throws IOException The stream could not be read.
     */
    private byte[] readByteStream(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int bytesRead;
        byte[] data = new byte[1024];

        while ((bytesRead = stream.read(data)) != -1) {
            buffer.write(data, 0, bytesRead);
        }

        return buffer.toByteArray();
    }
}
