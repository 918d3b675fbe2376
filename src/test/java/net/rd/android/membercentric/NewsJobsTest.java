/*
 * Robolectric tests that sign a member in through Flows and then drive the app's event,
 * announcement, volunteer, news feed and sponsor banner screens, checking list rows, detail pages,
 * started intents and toasts. A typical test reaches a list through openList or opportunity and
 * waits for an expected row. It then opens a row with Driver.clickRow and Driver.follow, and finds
 * the matching detail page with page. Where no app should handle an action, the tests turn on
 * Robolectric's activity checking so the unresolved intent fails and the app's error toast can be
 * asserted. installEventsApp registers a fake package with the shadow package manager for the
 * companion-app cases.
 */
package net.rd.android.membercentric;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Instant;

import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.host.Driver;
import net.rd.android.membercentric.host.Flows;
import net.rd.android.membercentric.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Events, the companion events app, announcements, volunteering, news feeds and sponsor banners. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

    /**
     * Title of the event most tests open; it is built from Store.futureYear(), the same value
     * addAnEventToTheCalendar uses for the expected begin and end times.
     */
    private static final String CONFERENCE = "DRI Annual Conference " + Store.futureYear();
    /**
     * Package name the companion-app tests expect in the store link and in the launch intent;
     * installEventsApp registers it.
     */
    private static final String EVENTS_APP = "com.example.dri.events";

    @Test
    public void browseUpcomingEventsAndReadOne() {
        MainActivity main = ada();
        // The conference row is only the wait condition; the asserts then check that one other
        // event is listed and that an event titled with an older year is not.
        ListView list = openList(main, "Events", R.id.eventsListView, CONFERENCE);
        assertTrue(Driver.rows(list).toString().contains("Young Professionals Meetup"));
        assertFalse(Driver.rows(list).toString().contains("Winter Workshop 2024"));
        Driver.clickRow(list, "Young Professionals Meetup");
        // page waits until the detail pager has laid out the page showing this title, and only
        // then is the place field read.
        View page = page(Driver.follow(), "Young Professionals Meetup");
        assertEquals("Studio 4, 22 Mill Lane, Copenhagen", ((TextView) page.findViewById(R.id.eventDetailPlace)).getText().toString());
    }

    @Test
    public void addAnEventToTheCalendar() {
        Activity detail = openEvent(ada(), CONFERENCE);
        Driver.tapMenu(detail, R.id.addToCalendar);
        // The calendar hand-off must be an ACTION_EDIT intent of the calendar event item type,
        // carrying title, location and begin and end times as extras.
        Intent calendar = Driver.nextStarted();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals(CONFERENCE, calendar.getStringExtra("title"));
        assertEquals("Harbour Convention Centre, 1 Quay Street, Aarhus", calendar.getStringExtra("eventLocation"));
        // Both times are parsed as UTC instants and compared as epoch milliseconds; getLongExtra's
        // default of 0 means a missing extra fails the match instead of throwing.
        assertEquals(Instant.parse(Store.futureYear() + "-09-15T08:00:00Z").toEpochMilli(), calendar.getLongExtra("beginTime", 0));
        assertEquals(Instant.parse(Store.futureYear() + "-09-17T16:00:00Z").toEpochMilli(), calendar.getLongExtra("endTime", 0));
    }

    @Test
    public void emailAnEvent() {
        Activity detail = openEvent(ada(), CONFERENCE);
        Driver.tapMenu(detail, R.id.email);
        Intent email = Driver.nextStarted();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(CONFERENCE, email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only one line of the body is checked: it must contain the place, prefixed with "Place:
        // ".
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Place: Harbour Convention Centre, 1 Quay Street, Aarhus"));
    }

    @Test
    public void withoutAnAppForItEventAndAnnouncementActionsSaySo() {
        MainActivity main = ada();
        Activity detail = openEvent(main, CONFERENCE);
        // From here on, Robolectric throws ActivityNotFoundException for any intent that no
        // activity resolves. It is switched on only after the detail screen is open, and the app
        // must catch the failure and show ErrorMissingFeature.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Driver.tapMenu(detail, R.id.addToCalendar);
        assertEquals(detail.getString(R.string.ErrorMissingFeature), ShadowToast.getTextOfLatestToast());
        // Clears the recorded toasts, so the next assert can only pass on a toast raised by the
        // email action.
        ShadowToast.reset();
        Driver.tapMenu(detail, R.id.email);
        assertEquals(detail.getString(R.string.ErrorMissingFeature), ShadowToast.getTextOfLatestToast());

        // Activity checking is still on, so the announcement link, which
        // readAnnouncementsAndFollowTheirLink shows opening a URL, must fail here with
        // ErrorUnableToLoadURL.
        Driver.clickRow(openList(main, "Announcements", R.id.announcementsListView, "New member benefits"), "New member benefits");
        Driver.click(page(Driver.follow(), "New member benefits").findViewById(R.id.announcementDetailLink));
        assertEquals(main.getString(R.string.ErrorUnableToLoadURL), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openOrInstallTheCompanionEventsApp() throws Exception {
        MainActivity main = ada();
        // With no companion app installed, the drawer item shows an info screen whose store badge
        // must start a market details link for EVENTS_APP.
        Flows.openDrawerItem(main, "eventsential");
        assertTrue(Driver.texts(main).toString().contains("Design Research Institute has an event app, DRI Events."));
        Driver.click(main.findViewById(R.id.googlePlayBadge));
        assertEquals(Uri.parse("market://details?id=" + EVENTS_APP), Driver.nextStarted().getData());

        // Once a launchable package is present, the same drawer item launches it directly and
        // passes the tenant id 4711 as a long extra.
        installEventsApp(true);
        Flows.openDrawerItem(main, "eventsential");
        Intent launch = Driver.nextStarted();
        assertEquals(EVENTS_APP, launch.getComponent().getPackageName());
        assertEquals(4711L, launch.getLongExtra("TenantId", 0));
    }

    @Test
    public void anEventsAppThatCannotBeLaunchedSaysSo() throws Exception {
        MainActivity main = ada();
        // The package is installed without a launcher activity, so there is nothing to start and
        // the app must say so in a toast.
        installEventsApp(false);
        Flows.openDrawerItem(main, "eventsential");
        assertEquals("Unable to open DRI Events.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readAnnouncementsAndFollowTheirLink() {
        MainActivity main = ada();
        ListView list = openList(main, "Announcements", R.id.announcementsListView, "Conference registration is open");
        // The rows are flattened into one string for substring checks: two announcements must be
        // present and two others absent.
        String rows = Driver.rows(list).toString();
        assertTrue(rows.contains("New member benefits") && rows.contains("Office closed on Friday"));
        assertFalse(rows.contains("Staff rota for March") || rows.contains("Board meeting moved to Thursday"));
        Driver.clickRow(list, "Conference registration is open");
        TextView link = page(Driver.follow(), "Conference registration is open").findViewById(R.id.announcementDetailLink);
        assertEquals("Register now", link.getText().toString());
        Driver.click(link);
        // Only the path and the presence of an hlauthtoken query parameter are checked; the
        // token's value is not asserted.
        Uri opened = Driver.nextStarted().getData();
        assertEquals("/events/annual-conference-" + Store.futureYear() + "/register", opened.getPath());
        assertNotNull(opened.getQueryParameter("hlauthtoken"));
    }

    @Test
    public void browseVolunteerOpportunitiesAndReadOne() {
        MainActivity main = ada();
        ListView list = openList(main, "volunteer", R.id.volunteerListView, "Conference Welcome Desk");
        // The default list leaves out the 2024 gala entry. The Mine button switches the same
        // ListView to the member's own opportunities, which include that entry and drop the
        // welcome desk.
        assertFalse(Driver.rows(list).toString().contains("Gala Dinner Helpers 2024"));
        Driver.click(main.findViewById(R.id.volunteerButtonMine));
        assertTrue(Driver.rows(list).toString().contains("Gala Dinner Helpers 2024"));
        assertFalse(Driver.rows(list).toString().contains("Conference Welcome Desk"));
        Driver.clickRow(list, "Mentor a Young Professional");
        // The detail texts are joined into one string, so the status, the hours and the group name
        // can be checked as substrings.
        String page = Driver.texts(page(Driver.follow(), "Mentor a Young Professional")).toString();
        assertTrue(page.contains("My application status: Approved"));
        assertTrue(page.contains("Estimated hours: 24"));
        assertTrue(page.contains("Young Professionals"));
    }

    @Test
    public void volunteerSearchWithNoMatchSaysSo() {
        MainActivity main = ada();
        openList(main, "volunteer", R.id.volunteerListView, "Conference Welcome Desk");
        MenuItem search = Driver.menuItem(main, R.id.search);
        // The search action view is expanded before the query is set; setQuery's true argument
        // submits it.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("knitting", true);
        TextView noItems = main.findViewById(R.id.volunteerNoItems);
        // The no-match text is polled for visibility and content together, because it can only be
        // checked once the filtered result has been applied.
        Driver.waitUntil("the no-match text", () -> noItems.getVisibility() == View.VISIBLE
                && main.getString(R.string.VolunteerNoSearchItems).contentEquals(noItems.getText()));
    }

    @Test
    public void volunteerThenWithdraw() {
        MainActivity main = ada();
        // Passing false opens the title from the default list, where the member has not signed up
        // yet, so the action reads Sign Up.
        TextView action = opportunity(main, false, "Conference Welcome Desk").findViewById(R.id.volunteerDetailAction);
        assertEquals("Sign Up", action.getText().toString());
        Driver.click(action);
        // Signing up turns the same TextView into Withdraw; the wait polls that view's text rather
        // than the list.
        Driver.waitUntil("the withdraw button", () -> "Withdraw".contentEquals(action.getText()));

        // Reopened through the Mine list, the opportunity must show a pending application and a
        // slot count of 6.
        View page = opportunity(main, true, "Conference Welcome Desk");
        assertTrue(Driver.texts(page).contains("My application status: Pending Approval"));
        assertTrue(Driver.texts(page).contains("Slots available: 6"));
        TextView withdraw = page.findViewById(R.id.volunteerDetailAction);
        Driver.click(withdraw);
        Driver.waitUntil("the sign-up button", () -> "Sign Up".contentEquals(withdraw.getText()));

        // After withdrawing, the Mine list must still hold the opportunity, with its row starting
        // with the title and ending with a Withdrawn status.
        Flows.openDrawerItem(main, "volunteer");
        Driver.click(main.findViewById(R.id.volunteerButtonMine));
        ListView list = main.findViewById(R.id.volunteerListView);
        Driver.waitUntil("my opportunities", () -> Driver.rows(list).stream()
                .anyMatch(row -> row.startsWith("Conference Welcome Desk |") && row.endsWith("| Withdrawn")));
    }

    @Test
    public void readTheRssFeedAndAnArticle() {
        MainActivity main = ada();
        // Opens an article from the news feed list; the detail activity's action bar subtitle must
        // name the feed.
        Driver.clickRow(openList(main, "DRI News", R.id.rssFeedListView, "New members' guide published"), "New members' guide published");
        Activity article = Driver.follow();
        View page = page(article, "New members' guide published");
        assertEquals("DRI News", ((AppCompatActivity) article).getSupportActionBar().getSubtitle());
        assertTrue(Driver.texts(page).contains("The new guide walks you through communities, libraries & events."));
        Driver.click(page.findViewById(R.id.rssDetailLink));
        // The article link must open the article URL unchanged.
        assertEquals(Uri.parse("https://www.dri.example/news/members-guide"), Driver.nextStarted().getData());
    }

    @Test
    public void readTheTwitterFeed() {
        MainActivity main = ada();
        ListView list = openList(main, "@DRI on Twitter", R.id.twitterFeedListView, "Registration for the Annual Conference 2025 is now open!");
        assertTrue(Driver.rows(list).toString().contains("Welcome to our 200 new members this month."));
        // No row may contain the "dri: " prefix, so rows show the tweet text alone.
        assertFalse(Driver.rows(list).toString().contains("dri: "));
    }

    @Test
    public void listsLeftDuringTheirFirstLoadLoadOnReturn() {
        MainActivity main = ada();
        // Each entry holds a drawer item, a list view id and a row proving that list loaded; the
        // values are cast back from Object where they are used.
        Object[][] lists = {
                {"Events", R.id.eventsListView, CONFERENCE},
                {"Announcements", R.id.announcementsListView, "Conference registration is open"},
                {"DRI News", R.id.rssFeedListView, "New members' guide published"},
                {"@DRI on Twitter", R.id.twitterFeedListView, "Welcome to our 200 new members this month."},
                {"volunteer", R.id.volunteerListView, "Conference Welcome Desk"}};
        for (Object[] shown : lists) {
            // The drawer item is opened and main is paused and resumed inside
            // Host.whileServerWaits, so the return happens while the first load is still
            // outstanding, as the test name describes.
            Host.whileServerWaits(() -> {
                Flows.openDrawerItem(main, (String) shown[0]);
                Driver.returnTo(main, null, 0, null);
            });
            ListView list = main.findViewById((int) shown[1]);
            // Once the server answers, the list must fill in by itself; the adapter null check
            // keeps Driver.rows from reading a list that has no adapter yet.
            Driver.waitUntil(shown[0] + " showing " + shown[2], () -> list.getAdapter() != null && Driver.rows(list).toString().contains((String) shown[2]));
            // After the row shows up, no LoadingDialog fragment may remain.
            assertNull(shown[0] + "'s loading dialog", main.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        }
    }

    @Test
    public void volunteerListStaysAfterAPauseAndShowsASignUpOnReturn() {
        MainActivity main = ada();
        ListView list = openList(main, "volunteer", R.id.volunteerListView, "Conference Welcome Desk");
        // A pause and resume must not clear a list that has already loaded.
        Driver.returnTo(main, null, 0, null);
        assertTrue(Driver.rows(list).toString().contains("Conference Welcome Desk"));

        Driver.clickRow(list, "Conference Welcome Desk");
        Activity detail = Driver.follow();
        TextView action = page(detail, "Conference Welcome Desk").findViewById(R.id.volunteerDetailAction);
        Driver.click(action);
        Driver.waitUntil("the withdraw button", () -> "Withdraw".contentEquals(action.getText()));
        // The detail is finished and closed before main resumes, so the resume under test is
        // main's own.
        detail.finish();
        Driver.closeFinished();
        Driver.returnTo(main, null, 0, null);
        // Toggling Mine and then All shows the available list again, and the welcome desk row must
        // now end with its slot count of 6.
        Driver.click(main.findViewById(R.id.volunteerButtonMine));
        Driver.click(main.findViewById(R.id.volunteerButtonAll));
        // The row list is passed as the failure message, so a mismatch shows what was actually
        // listed.
        assertTrue(Driver.rows(list).toString(), Driver.rows(list).stream()
                .anyMatch(row -> row.startsWith("Conference Welcome Desk |") && row.endsWith("; 6 slots available")));
    }

    @Test
    public void anEventMailLinkWithoutAnAppForItSaysSo() {
        Activity detail = openEvent(ada(), CONFERENCE);
        WebView body = page(detail, CONFERENCE).findViewById(R.id.eventDetailBody);
        // With activity checking on, the mailto intent that the WebView client starts finds no
        // handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The client is called directly; true means it took the URL itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "mailto:events@dri.example"));
        assertEquals(detail.getString(R.string.ErrorMissingFeature), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openASponsorBanner() {
        // tapBanner returns the data of the view intent; this tenant's sponsor link already
        // carries its scheme.
        assertEquals(Uri.parse("https://sponsor.dri.example"), tapBanner(ada(), CONFERENCE));
    }

    @Test
    public void aSponsorLinkWithoutSchemeOpensAsHttp() {
        MainActivity main = Flows.signIn("northern", "Northern Coast Society", "erik", "erik-pass-1");
        // A second tenant whose sponsor link, per the test name, has no scheme; the opened URI
        // must therefore start with http.
        assertEquals(Uri.parse("http://sponsor.ncs.example"), tapBanner(main, "Spring Beach Clean-up"));
    }

    private static MainActivity ada() {
        // Each test in this class signs in as the same member of the design tenant; the main
        // screen is returned.
        return Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
    }

    /** Opens the drawer item and waits until its list shows a row with the text. */
    private static ListView openList(MainActivity main, String item, int listId, String row) {
        Flows.openDrawerItem(main, item);
        ListView list = main.findViewById(listId);
        // The adapter null check comes first, so rows are never read from a list that has no
        // adapter yet.
        Driver.waitUntil("a row showing " + row, () -> list.getAdapter() != null && Driver.rows(list).toString().contains(row));
        return list;
    }

    private static Activity openEvent(MainActivity main, String title) {
        Driver.clickRow(openList(main, "Events", R.id.eventsListView, title), title);
        Activity detail = Driver.follow();
        // The returned page is not used; the call only ensures that the detail shows the event
        // before callers tap menu items.
        page(detail, title);
        return detail;
    }

    /** Opens the volunteer list (available or mine) and the opportunity; its page. */
    private static View opportunity(MainActivity main, boolean mine, String title) {
        Flows.openDrawerItem(main, "volunteer");
        // Mine is clicked before the wait, so the wait looks for the title in the member's own
        // list.
        if (mine) Driver.click(main.findViewById(R.id.volunteerButtonMine));
        ListView list = main.findViewById(R.id.volunteerListView);
        Driver.waitUntil("a row showing " + title, () -> list.getAdapter() != null && Driver.rows(list).toString().contains(title));
        Driver.clickRow(list, title);
        return page(Driver.follow(), title);
    }

    /** The page of the detail screen's pager that shows the title, once laid out. */
    private static View page(Activity detail, String title) {
        ViewGroup pager = detail.findViewById(R.id.pager);
        Driver.waitUntil("the page of " + title, () -> {
            // Layout is forced on every poll so the pager's pages exist as children. Once a child
            // shows the title, the wait ends and that child is looked up again and returned.
            Driver.layout(pager);
            return Driver.childShowing(pager, title) != null;
        });
        return Driver.childShowing(pager, title);
    }

    private static Uri tapBanner(MainActivity main, String event) {
        ListView list = openList(main, "Events", R.id.eventsListView, event);
        // The list is laid out first so its row views, including the sponsorship banner, exist for
        // findViewById.
        Driver.layout(list);
        // The click goes to the banner's parent view, not to the banner itself.
        Driver.click((View) list.findViewById(R.id.listSponsorshipBanner).getParent());
        Intent browser = Driver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getData();
    }

    private static void installEventsApp(boolean launchable) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A bare PackageInfo with a matching ApplicationInfo is enough to make the package appear
        // installed.
        PackageInfo app = new PackageInfo();
        app.packageName = EVENTS_APP;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = EVENTS_APP;
        packages.installPackage(app);
        // Only the launchable case adds an activity with a MAIN/LAUNCHER intent filter; without it
        // the package has no launcher entry to start.
        if (launchable) {
            ComponentName activity = new ComponentName(EVENTS_APP, EVENTS_APP + ".StartActivity");
            packages.addActivityIfNotPresent(activity);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(activity, launcher);
        }
    }
}
