package net.rd.android.membercentric.host;

import android.os.AsyncTask;

import java.security.Security;
import java.util.concurrent.ThreadPoolExecutor;

import net.rd.android.membercentric.api.NetworkManager;

import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.keystore.AndroidKeyStoreProvider;
import standin.server.StandInServer;

/**
 * The host's part, done before the app starts (as a device would have it): the stand-in server
 * runs on this machine, the app's server setting points at it, and the device key store exists.
 * Each start begins from the server's seed data and a fresh process.
 */
public final class Host {

    private static StandInServer server;

    private Host() {
    }

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start();
            } catch (Exception e) {
                throw new IllegalStateException("The stand-in server did not start", e);
            }
            System.setProperty("membercentric.server", server.baseUrl());
            Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
        }
        return server;
    }

    /**
     * Runs the steps while the stand-in server holds back its answers, as a slow network would:
     * the app's requests made meanwhile are answered once the steps are done.
     */
    public static void whileServerWaits(Runnable steps) {
        synchronized (ReflectionHelpers.getField(server(), "store")) {
            steps.run();
        }
    }

    /** Called before each start of the app. */
    static void prepare() {
        // The previous start's process ends here: its background tasks finish and their late
        // results are dropped with it, not delivered to the next start.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        ShadowPausedLooper.resetLoopers();
        server().reset();
        // A new process would start with empty in-memory caches.
        NetworkManager.getInstance().clearAllCachedData();
    }
}
