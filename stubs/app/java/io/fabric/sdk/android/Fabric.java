// Stand-in for Fabric, the crash-reporting service's loader, which no registry here serves.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (the crash-reporting service is not served here): with(...) takes the kits
 * and reports nothing.
 */
public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
