// Stand-in for Fabric, the crash-reporting service's loader, which no registry here serves.
package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit type (the crash-reporting service is not served here): a part that
 * Fabric.with(...) starts.
 */
public abstract class Kit {
}
