package net.rd.android.membercentric.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.rd.android.membercentric.activity.LoaderActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way Android does for a user: the launcher starts LoaderActivity, each screen
 * the app starts is created in turn, background work is waited for.
 */
public final class Driver {

    private static final long TIMEOUT_MS = 15000;

    static {
        // mvn ... -Dapp.log shows the app's log
        if (System.getProperty("app.log") != null) ShadowLog.stream = System.out;
    }

    private Driver() {
    }

    /** The launcher's start: LoaderActivity with the given intent (null = the app icon). */
    public static Activity start(Intent intent) {
        Intent launch = intent != null ? intent : new Intent(Intent.ACTION_MAIN);
        launch.setClass(RuntimeEnvironment.getApplication(), LoaderActivity.class);
        return open(launch);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    public static Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The next intent the app started (an activity of its own or another app's), waiting for it. */
    public static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        waitUntil("an activity to be started", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Whether the app has started an activity that nobody has followed yet. */
    public static boolean hasStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
    }

    /** Waits for the app to start its next screen and opens it. */
    public static Activity follow() {
        return open(nextStarted());
    }

    /** Follows the screens the app opens by itself until none follows within the quiet time. */
    public static Activity settle(Activity current, long quietMs) {
        while (true) {
            long end = System.currentTimeMillis() + quietMs;
            Intent next = null;
            while (next == null && System.currentTimeMillis() < end) {
                idle();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) sleep();
            }
            if (next == null || next.getComponent() == null) {
                return current;
            }
            current = open(next);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's background work runs. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            sleep();
        }
    }

    public static void click(View view) {
        idle();
        if (!view.performClick()) throw new AssertionError("Nothing handled the click on " + view);
        idle();
    }

    /** The texts shown on the activity's screen, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
