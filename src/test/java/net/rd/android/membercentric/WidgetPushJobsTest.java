/*
 * Drives the signed-in app through its dashboard widget, org shortcut and push notification paths,
 * with Robolectric shadows acting as the launcher's widget host, shortcut manager and notification
 * manager. Each test signs in through Flows, then uses Driver to follow the screens the app
 * starts, click views and poll the main looper. Widget tests bind an id and run the configure
 * activity in placeWidget. The returned widget view is then checked before and after the settings
 * screen saves a tile. Push tests run GCMIntentService by hand, because Robolectric only records
 * service starts.
 */
package net.rd.android.membercentric;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.rd.android.membercentric.activity.DashboardWidgetSettingsActivity;
import net.rd.android.membercentric.activity.LoaderActivity;
import net.rd.android.membercentric.activity.LoginActivity;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.activity.WebviewActivity;
import net.rd.android.membercentric.host.Driver;
import net.rd.android.membercentric.host.Flows;
import net.rd.android.membercentric.model.MainMenuItem;
import net.rd.android.membercentric.util.GCMIntentService;
import net.rd.android.membercentric.widget.DashboardWidgetConfigurationActivity;
import net.rd.android.membercentric.widget.DashboardWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard widget, the home-screen shortcut and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class WidgetPushJobsTest {

    /**
     * The application of the current test run; used for system services, assets, strings and
     * preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The onboarding after login explains the widget; "Get started" opens the bundled help page. */
    @Test
    public void widgetHelpPageOpensFromOnboarding() throws Exception {
        LoginActivity login = Flows.findOrganization("design", "Design Research Institute");
        Flows.typeCredentials(login, "ada", "ada-pass-1");
        // Driver.follow waits for the next started activity, here the onboarding screen that
        // follows login.
        Activity onboarding = Driver.follow();
        assertTrue(Driver.texts(onboarding).contains("Dashboard Widget"));
        Driver.click(onboarding.findViewById(R.id.getStarted));
        Activity help = Driver.follow();
        assertEquals(WebviewActivity.class, help.getClass());
        assertTrue(Driver.texts(help).contains("Adding the Widget"));
        // find walks the decor view depth-first and returns the first WebView; its shadow records
        // the last URL loaded.
        String url = shadowOf((WebView) find(help.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        assertEquals("file:///android_asset/help_html/widget_installation_instructions.html", url);
        // Removing the prefix leaves the asset path, for example
        // help_html/widget_installation_instructions.html; open throws if that asset is absent,
        // which fails the test.
        assertNotNull(app.getAssets().open(url.substring("file:///android_asset/".length())));
    }

    /** The logo tile stays; a changed tile is saved, shown again in the settings and on the widget. */
    @Test
    public void editedTileIsSavedAndRedrawnOnTheWidget() {
        MainActivity main = Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
        // Before any edit, the second tile of the newly placed widget shows Inbox.
        View widget = placeWidget(42);
        assertEquals("Inbox", ((TextView) widget.findViewById(R.id.label2)).getText().toString());

        openDrawer(main, "dashboard-widget");
        Driver.click(main.findViewById(R.id.configure));
        DashboardWidgetSettingsActivity settings = (DashboardWidgetSettingsActivity) Driver.follow();
        // The first cell holds the organization logo, so a click shows a toast instead of opening
        // the edit dialog.
        Driver.click(settings.findViewById(R.id.cell1));
        assertEquals("The organization logo can't be changed.", ShadowToast.getTextOfLatestToast());

        Driver.click(settings.findViewById(R.id.cell2));
        // The edit dialog is looked up by the tag it is shown with in the support fragment
        // manager.
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DashboardWidgetEditTileDialog");
        Driver.click(dialog.getView().findViewById(R.id.announcements));
        assertEquals(R.drawable.nav_megaphone, shadowOf(((ImageView) settings.findViewById(R.id.icon2)).getDrawable()).getCreatedFromResId());
        shadowOf(settings).clickMenuItem(R.id.save);
        // Saving posts its toast and its finish to the main looper, so it is idled before they are
        // checked.
        Driver.idle();
        assertEquals(app.getString(R.string.DashboardWidgetChangesSaved), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());

        // The same view returned by placeWidget is read again, expecting the saved tile to have
        // reached the widget.
        assertEquals("Announcements", ((TextView) widget.findViewById(R.id.label2)).getText().toString());
        // Opening the settings a second time checks that the choice was stored and not only kept
        // in the first screen.
        Driver.click(main.findViewById(R.id.configure));
        Activity again = Driver.follow();
        assertEquals(R.drawable.nav_megaphone, shadowOf(((ImageView) again.findViewById(R.id.icon2)).getDrawable()).getCreatedFromResId());
    }

    /** Placing a widget with one signed-in org picks that org; its tiles open the app on that item. */
    @Test
    public void placedWidgetShowsTheOnlyOrgAndOpensItsInbox() {
        Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
        View widget = placeWidget(7);
        List<String> tiles = texts(widget);
        // The tile list is the failure message, so a miss shows every visible text of the widget.
        assertTrue(tiles.toString(), tiles.containsAll(Arrays.asList("Inbox", "Discussions", "Announcements", "People")));

        Driver.click(widget.findViewById(R.id.cell2));
        // The tile's click starts an activity; nextStarted polls until Robolectric has recorded
        // it.
        Intent open = Driver.nextStarted();
        assertEquals("dri", open.getStringExtra("TenantCode"));
        Driver.open(open);
        // The activity named by the tile's intent is opened first, and the screen it starts next
        // is the main screen.
        MainActivity main = (MainActivity) Driver.follow();
        assertEquals("Inbox", main.getSupportActionBar().getTitle().toString());
    }

    /** The onboarding's "Next" pins a shortcut to the org; the shortcut opens that org. */
    @Test
    public void onboardingPinsAShortcutThatOpensTheOrg() {
        LoginActivity login = Flows.findOrganization("design", "Design Research Institute");
        Flows.typeCredentials(login, "ada", "ada-pass-1");
        Activity onboarding = Driver.follow();
        Driver.click(onboarding.findViewById(R.id.next));
        // The pin request may finish in background work, so the pinned list is polled for up to
        // the driver's timeout.
        Driver.waitUntil("the shortcut", () -> !shortcuts().getPinnedShortcuts().isEmpty());
        ShortcutInfo shortcut = shortcuts().getPinnedShortcuts().get(0);
        assertEquals("DRI", shortcut.getShortLabel().toString());
        assertEquals("dri", shortcut.getIntent().getStringExtra("TenantCode"));

        // Driver.start reroutes the shortcut intent to LoaderActivity and keeps its TenantCode
        // extra.
        Driver.start(shortcut.getIntent());
        MainActivity main = (MainActivity) Driver.follow();
        // drawerPosition finds the my-org-selected entry, whose label should be the organization's
        // name.
        assertEquals("Design Research Institute", ((MainMenuItem) ((ListView) main.findViewById(R.id.nav_menu))
                .getItemAtPosition(drawerPosition(main, "my-org-selected"))).getLabel());
    }

    /** A launcher without pinning: the drawer's shortcut screen adds a dynamic shortcut and explains it. */
    @Test
    public void withoutPinningTheShortcutScreenAddsADynamicShortcut() {
        ((ShadowShortcutManager) Shadow.extract(shortcuts())).setIsRequestPinShortcutSupported(false);
        // Pinning is reported unsupported before sign-in, so the shortcut screen must take the
        // dynamic-shortcut path.
        MainActivity main = Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
        openDrawer(main, "org-shortcut");
        Driver.click(main.findViewById(R.id.createShortcut));
        // The first dynamic shortcut must carry the org's tenant code.
        assertEquals("dri", shortcuts().getDynamicShortcuts().get(0).getIntent().getStringExtra("TenantCode"));
        assertTrue(Driver.texts(main).contains(app.getString(R.string.OrgShortcutInfoDynamicTutorial)));
    }

    /** The app registers its push token; a delivered message is shown and its tap opens the inbox. */
    @Test
    public void pushNotificationOpensTheScreenItNames() throws Exception {
        Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
        // Sign-in starts GCMIntentService, but Robolectric only records that start, so the service
        // is run by hand next.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        runService(started);
        // The token is stored in the Preferences file under GCMRegistrationID; an empty default
        // means registration has not finished.
        Driver.waitUntil("the push token", () -> !app.getSharedPreferences("Preferences", 0).getString("GCMRegistrationID", "").isEmpty());

        // A RECEIVE intent carrying tenantCode, type and message plays a delivered push message.
        runService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMIntentService.class)
                .putExtra("tenantCode", "dri").putExtra("type", "Inbox").putExtra("message", "Ben sent you a message"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 1, possibly after background work, so it is polled
        // for.
        Driver.waitUntil("the notification", () -> shadowOf(notifications).getNotification(1) != null);
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Design Research Institute", shadowOf(notification).getContentTitle().toString());
        assertEquals("Ben sent you a message", shadowOf(notification).getContentText().toString());

        // Sending the content intent makes Robolectric record an activity start, which
        // Driver.follow then opens as LoaderActivity.
        notification.contentIntent.send();
        Activity loader = Driver.follow();
        assertEquals(LoaderActivity.class, loader.getClass());
        MainActivity main = (MainActivity) Driver.follow();
        assertEquals("Inbox", main.getSupportActionBar().getTitle().toString());
        // After the notification's screen has opened, notification 1 must no longer be shown.
        assertNull(shadowOf(notifications).getNotification(1));
    }

    /** The launcher places widget `id` (320 dp wide) and runs its configure step; returns the widget's view. */
    private View placeWidget(int id) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Binding the id to DashboardWidgetProvider makes the shadow manager host a widget of that
        // provider under that id.
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(app, DashboardWidgetProvider.class));
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        // The width options are set before the configure activity runs, so they are in place when
        // it builds the widget.
        manager.updateAppWidgetOptions(id, options);
        Activity config = Driver.open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, DashboardWidgetConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // A configure activity must return RESULT_OK and finish for the launcher to keep the
        // widget.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertTrue(config.isFinishing());
        // The shadow returns the view it built from the widget's last update for this id.
        return shadowOf(manager).getViewFor(id);
    }

    /**
     * The ShortcutManager of the test application, whose shadow records pinned and dynamic
     * shortcuts.
     */
    private ShortcutManager shortcuts() {
        return app.getSystemService(ShortcutManager.class);
    }

    /** Android runs a started service: created, then handed the intent. */
    private static void runService(Intent intent) throws Exception {
        // The service class is loaded from the intent's component name, which must be set or this
        // throws.
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // startCommand is given flags 0 and start id 1, as the first start of a freshly created
        // service.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private static void openDrawer(MainActivity main, String id) {
        ListView menu = main.findViewById(R.id.nav_menu);
        int position = drawerPosition(main, id);
        // The click passes no row view and uses the position as the item id; then idle lets the
        // drawer's handlers run.
        menu.performItemClick(null, position, position);
        Driver.idle();
    }

    private static int drawerPosition(MainActivity main, String id) {
        ListView menu = main.findViewById(R.id.nav_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The adapter's items are cast to MainMenuItem and matched by id, not by label, so the
            // first entry with that id wins.
            if (id.equals(((MainMenuItem) menu.getAdapter().getItem(i)).getId())) return i;
        }
        // An unknown id fails the test and names the missing entry.
        throw new AssertionError("No drawer item " + id);
    }

    private static View find(View view, Class<?> type) {
        // A depth-first pre-order search that returns the view itself if it matches and null if no
        // view in the tree matches.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Unlike Driver.texts, this keeps empty and untrimmed texts, and a hidden group hides all
        // of its children. For example, a visible row holding a visible "Inbox" label and a hidden
        // label yields ["Inbox"].
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
