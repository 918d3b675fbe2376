// Stand-in for Crashlytics, the crash-reporting service, which no registry here serves.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (the crash-reporting service is not served here): takes the custom
 * keys that would be attached to a crash report, and sends nothing.
 */
public class Crashlytics extends Kit {

    public static void setString(String key, String value) {
    }
}
