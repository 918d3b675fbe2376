package net.rd.android.membercentric.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.LoaderActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way Android does for a user: the launcher starts LoaderActivity, each screen
 * the app starts is created in turn, background work is waited for.
 */
public final class Driver {

    private static final long TIMEOUT_MS = 15000;
    private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();

    static {
        // mvn ... -Dapp.log shows the app's log
        if (System.getProperty("app.log") != null) ShadowLog.stream = System.out;
    }

    private Driver() {
    }

    /** The launcher's start: LoaderActivity with the given intent (null = the app icon). */
    public static Activity start(Intent intent) {
        // A new process has no Picasso of an earlier one (it would draw through that one's context).
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        Intent launch = intent != null ? intent : new Intent(Intent.ACTION_MAIN);
        launch.setClass(RuntimeEnvironment.getApplication(), LoaderActivity.class);
        return open(launch);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    public static Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            OPENED.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Pauses, stops and destroys the opened screens the app has finished, as Android does once the next screen shows. */
    public static void closeFinished() {
        for (Iterator<ActivityController<? extends Activity>> it = OPENED.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            Activity activity = controller.get();
            if (activity.getApplication() != RuntimeEnvironment.getApplication()) {
                it.remove(); // from an earlier test
            } else if (activity.isFinishing()) {
                controller.pause().stop().destroy();
                it.remove();
            }
        }
        idle();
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

    /** Waits until the app's background tasks (AsyncTask's pool) have finished and delivered their results. */
    public static void waitForBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil("the background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        idle();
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

    /** Lays the window that holds the view out at phone size; the host draws no frames by itself. */
    public static void layout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The first child of the group (a list row, a pager page) that shows the text, or null. */
    public static View childShowing(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(group.getChildAt(i), texts);
            if (texts.contains(text)) return group.getChildAt(i);
        }
        return null;
    }

    /** Taps the view on the activity's screen that shows the text, or the nearest clickable view around it. */
    public static void clickText(Activity activity, String text) {
        View view = viewShowing(activity.getWindow().getDecorView(), text);
        while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        if (view == null) throw new AssertionError("Nothing to tap shows " + text + " in " + texts(activity));
        click(view);
    }

    private static View viewShowing(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewShowing(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts a view and its children show, in view order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** What each row of a list shows (its texts joined by " | "), all rows as its adapter builds them. */
    public static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(String.join(" | ", texts(adapter.getView(i, null, list))));
        return rows;
    }

    /** The first row of the list that shows the text, as its adapter builds it (with its buttons). */
    public static View row(AdapterView<?> list, String text) {
        return list.getAdapter().getView(rowIndex(list, text), null, list);
    }

    /** Taps the first row of the list that shows the text. */
    public static void clickRow(AdapterView<?> list, String text) {
        int i = rowIndex(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle();
    }

    private static int rowIndex(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        }
        throw new AssertionError("No row shows " + text + " in " + rows(list));
    }

    /** The item of the screen's action bar (its Toolbar) menu, or null when there is none. */
    public static MenuItem menuItem(Activity activity, int id) {
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Taps a shown item of the screen's action bar menu. */
    public static void tapMenu(Activity activity, int id) {
        MenuItem item = menuItem(activity, id);
        if (item == null || !item.isVisible()) throw new AssertionError("No menu item " + id + " shown");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The dialog with buttons on screen, the latest shown. */
    public static AlertDialog dialog() {
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog
                    && ((AlertDialog) shown.get(i)).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
                return (AlertDialog) shown.get(i);
            }
        }
        throw new AssertionError("No dialog with buttons on screen");
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, …) of the dialog on screen. */
    public static void answerDialog(int which) {
        click(dialog().getButton(which));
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

    /**
     * Android's return to a screen that another screen covered: it pauses, receives the result of
     * the screen it started for one (request null: none), and resumes.
     */
    public static void returnTo(Activity activity, Intent request, int resultCode, Intent data) {
        for (ActivityController<? extends Activity> controller : OPENED) {
            if (controller.get() == activity) {
                controller.pause();
                if (request != null) shadowOf(activity).receiveResult(request, resultCode, data);
                controller.resume();
                idle();
                return;
            }
        }
        throw new AssertionError(activity + " was not opened");
    }

    /** Android's re-creation of a screen (a rotation): it saves its state and is created anew from it. */
    public static Activity recreate(Activity activity) {
        for (ActivityController<? extends Activity> controller : OPENED) {
            if (controller.get() == activity) {
                controller.recreate();
                idle();
                return controller.get();
            }
        }
        throw new AssertionError(activity + " was not opened");
    }

    /** Long-presses the first row of the list that shows the text. */
    public static void longPressRow(AdapterView<?> list, String text) {
        int i = rowIndex(list, text);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle();
    }

    /** The pull-to-refresh gesture on a SwipeRefreshLayout: its spinner shows and its listener runs. */
    public static void pullToRefresh(SwipeRefreshLayout layout) {
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        idle();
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
