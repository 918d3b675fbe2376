// Stand-in for the push service's registration client (Google Cloud Messaging is not available here).
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push service's registration client (Google Cloud Messaging is not available
 * here): getToken hands out a random token and keeps it, so the same installation keeps its token.
 * No server is contacted.
 */
public class InstanceID {

    private static final String PREFERENCES_FILE = "InstanceIDStandIn";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public synchronized String getToken(String senderId, String scope) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String key = senderId + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
