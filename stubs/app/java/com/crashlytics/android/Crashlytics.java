// Stand-in for Crashlytics, the crash-reporting service, which no registry here serves.
package com.crashlytics.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (the crash-reporting service is not served here): keeps the custom
 * keys that would be attached to a crash report, and sends nothing.
 */
public class Crashlytics extends Kit {

    private static final Map<String, String> keys = new ConcurrentHashMap<>();

    public static void setString(String key, String value) {
        keys.put(key, value == null ? "" : value);
    }
}
