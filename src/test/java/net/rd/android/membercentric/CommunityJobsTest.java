/*
 * Robolectric tests for the community screens: the drawer's community list and its three filters,
 * a community's page and rows, its members list and search, its notification and
 * default-discussion settings, and invitations answered from the inbox. Each test signs in through
 * Flows and moves through screens with Driver, waiting on conditions because loads and saves run
 * in the background. Whether a save finished is read by reflection from a named AsyncTask field of
 * the screen or fragment. Whether it was kept is checked by opening the screen again or by reading
 * ApplicationManager's community list. The helpers at the end open drawer items, the community
 * page, its settings and members, and apply drawer filters.
 */
package net.rd.android.membercentric;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.activity.AnnouncementsActivity;
import net.rd.android.membercentric.activity.CommunityMembersActivity;
import net.rd.android.membercentric.activity.CommunitySettingsActivity;
import net.rd.android.membercentric.activity.LibraryEntriesActivity;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.host.Driver;
import net.rd.android.membercentric.host.Flows;
import net.rd.android.membercentric.host.Host;
import net.rd.android.membercentric.model.MainMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Communities: a community's notifications and default discussion, the drawer's communities, a community's page and members, invitations. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {

    /**
     * Key of the community whose intent extras and subscription flag the page test checks.
     */
    private static final String YOUNG_PROFESSIONALS = "930e0d3a-33ca-4af2-864f-ca310cfbdf9b";

    private MainActivity signIn() {
        return Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
    }

    /**
     * The default filter shows only joined communities. "All" must add the others, and "can join"
     * must show only those not joined.
     */
    @Test
    public void drawerListsMyAllAndJoinableCommunities() {
        MainActivity main = signIn();
        ListView menu = main.findViewById(R.id.nav_menu);
        // Drawer labels arrive after a load, so the first check waits.
        Driver.waitUntil("my communities", () -> labels(menu).contains("Board of Directors"));
        assertTrue(labels(menu).contains("Annual Conference 2025"));
        assertFalse(labels(menu).contains("Young Professionals"));

        filter(main, "All communities");
        Driver.waitUntil("all communities", () -> labels(menu).containsAll(List.of("Board of Directors", "Annual Conference 2025", "Young Professionals", "Research Archive")));

        filter(main, "Communities I can join");
        Driver.waitUntil("joinable communities", () -> labels(menu).containsAll(List.of("Young Professionals", "Research Archive")));
        assertFalse(labels(menu).contains("Board of Directors"));
        assertFalse(labels(menu).contains("Annual Conference 2025"));
    }

    /**
     * Opening a community page must list its rows, run a subscribeTask on the page fragment, and
     * pass the community's name and key to the screens its rows open. It must also leave the
     * member subscribed to the community's discussion.
     */
    @Test
    public void communityPageShowsItsRowsAndSubscribesToItsDiscussion() {
        MainActivity main = signIn();
        filter(main, "All communities");
        openDrawer(main, "Young Professionals");
        Driver.waitUntil("the community page", () -> Driver.texts(main).contains("2 members"));
        List<String> texts = Driver.texts(main);
        assertTrue(texts.toString(), texts.containsAll(List.of("Mentoring and networking for members early in their careers.",
                "Community Members", "Discussions", "Libraries", "Blogs", "Announcements")));
        // The fragment's subscribeTask field is read by reflection, and a null field also counts
        // as finished.
        Driver.waitUntil("the subscription", () -> finished(page(main), "subscribeTask"));

        Driver.click(main.findViewById(R.id.libraryRow));
        // Only the intent is inspected for the library row.
        Intent library = Driver.nextStarted();
        assertEquals(LibraryEntriesActivity.class.getName(), library.getComponent().getClassName());
        assertEquals("Young Professionals", library.getStringExtra("CommunityName"));
        assertEquals(YOUNG_PROFESSIONALS, library.getStringExtra("CommunityKey"));

        Driver.click(main.findViewById(R.id.announcementsRow));
        Activity announcements = Driver.follow();
        assertEquals(AnnouncementsActivity.class, announcements.getClass());
        assertEquals(YOUNG_PROFESSIONALS, announcements.getIntent().getStringExtra("CommunityKey"));

        // The page subscribed the member to the community's discussion: the page's next load says so.
        openDrawer(main, "Young Professionals");
        // Reopening loads the page again, and that result reaches ApplicationManager's shared
        // community list, where the flag is checked.
        Driver.waitUntil("the subscribed community", () -> ApplicationManager.getInstance().getAllCommunities().stream()
                .anyMatch(c -> c.getCommunityKey().equals(YOUNG_PROFESSIONALS) && c.isSubscribedToDiscussion()));
    }

    @Test
    public void communityWithoutDiscussionOffersNoDiscussionsOrSettings() {
        MainActivity main = signIn();
        filter(main, "All communities");
        openDrawer(main, "Research Archive");
        // With a single member the text reads "1 member", in the singular.
        Driver.waitUntil("the community page", () -> Driver.texts(main).contains("1 member"));
        assertFalse(Driver.texts(main).contains("Discussions"));
        // The toolbar menu may update after the page's data, so its hidden state is waited for.
        Driver.waitUntil("the settings item hidden", () -> !((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.settings).isVisible());
    }

    /**
     * The community has four members, listed in the order asserted. Tapping one starts the profile
     * screen with that member's contact key.
     */
    @Test
    public void communityMembersAreListedAndSearched() {
        Activity members = openMembers();
        ListView list = members.findViewById(R.id.membersListView);
        Driver.waitUntil("the members", () -> Driver.rows(list).size() == 4);
        // The toolbar subtitle carries the community name.
        assertEquals("Annual Conference 2025", ((Toolbar) members.findViewById(R.id.toolbar)).getSubtitle());
        assertEquals(List.of("Harbor Supply Co.", "Ada Lindqvist", "Carla Moreno", "Ben Okafor"), Driver.rows(list));
        Driver.clickRow(list, "Ben Okafor");
        Intent profile = Driver.nextStarted();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("6bde60e7-0669-4feb-ad33-1dc816e07572", profile.getStringExtra("ContactKey"));
    }

    @Test
    public void membersLeftDuringTheirFirstLoadShowOnReturn() {
        MainActivity main = openCommunity("Annual Conference 2025");
        // A one-element array carries the activity out of the lambda, which may capture only
        // effectively final locals.
        Activity[] members = new Activity[1];
        // The members screen is opened and left inside Host.whileServerWaits, before its first
        // load can finish. Afterwards the list must still fill, and no "LoadingDialog" fragment
        // may remain.
        Host.whileServerWaits(() -> {
            Driver.click(main.findViewById(R.id.membersRow));
            members[0] = Driver.follow();
            Driver.returnTo(members[0], null, 0, null);
        });
        ListView list = members[0].findViewById(R.id.membersListView);
        Driver.waitUntil("the members", () -> Driver.rows(list).size() == 4);
        assertEquals(List.of("Harbor Supply Co.", "Ada Lindqvist", "Carla Moreno", "Ben Okafor"), Driver.rows(list));
        assertNull(((FragmentActivity) members[0]).getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
    }

    /**
     * A lowercase query matching a capitalized name shows that search ignores case. A query with
     * no match empties the list and shows the empty-state text.
     */
    @Test
    public void memberSearchShowsMatchesOrNoPeopleFound() {
        Activity members = openMembers();
        ListView list = members.findViewById(R.id.membersListView);
        Driver.waitUntil("the members", () -> Driver.rows(list).size() == 4);
        MenuItem search = ((Toolbar) members.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("okafor", true);
        Driver.waitUntil("one match", () -> Driver.rows(list).size() == 1);
        assertEquals(List.of("Ben Okafor"), Driver.rows(list));
        ((SearchView) search.getActionView()).setQuery("zzz", true);
        Driver.waitUntil("no match", () -> Driver.rows(list).isEmpty());
        assertTrue(Driver.texts(members).contains("No people found."));
    }

    /**
     * Saves a level by tapping its row and waits for subscribeTask. Reopening the settings must
     * then show that level read back.
     */
    @Test
    public void notificationLevelIsSavedAndShownAgain() {
        MainActivity main = openCommunity("Annual Conference 2025");
        Activity settings = openSettings(main);
        // Starts from "none", the level shown for this community before any change.
        Driver.waitUntil("the current level", () -> shown(settings, R.id.noneToggle));
        Driver.click(settings.findViewById(R.id.allRow));
        Driver.waitUntil("the level to be saved", () -> finished(settings, "subscribeTask"));
        Activity again = openSettings(main);
        Driver.waitUntil("the saved level", () -> shown(again, R.id.allToggle));
        assertFalse(shown(again, R.id.noneToggle));
    }

    @Test
    public void aLevelTappedWhileOneIsSavingIsNotSent() {
        // Two taps with no pause: the second finds the first update still running.
        MainActivity main = openCommunity("Annual Conference 2025");
        Activity settings = openSettings(main);
        Driver.waitUntil("the current level", () -> shown(settings, R.id.noneToggle));
        settings.findViewById(R.id.mineRow).performClick();
        settings.findViewById(R.id.allRow).performClick();
        // The second choice is shown at once although it is not sent. Reopening below shows that
        // "mine", from the first tap, is the level that was kept.
        assertTrue(shown(settings, R.id.allToggle));
        Driver.waitUntil("the level to be saved", () -> finished(settings, "subscribeTask"));
        Activity again = openSettings(main);
        Driver.waitUntil("the saved level", () -> shown(again, R.id.mineToggle));
    }

    /**
     * Turning on a community's default discussion and leaving the settings through home makes that
     * discussion the preselected target when composing a new discussion post.
     */
    @Test
    public void defaultDiscussionIsChosenForNewPosts() {
        MainActivity main = openCommunity("Board of Directors");
        Activity settings = openSettings(main);
        Driver.click(settings.findViewById(R.id.defaultRow));
        // Leaving through home must finish the settings screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        openDrawer(main, "Discussions");
        Driver.click(main.findViewById(R.id.fabCompose));
        Activity compose = Driver.follow();
        Spinner communities = compose.findViewById(R.id.composeTargetSpinner);
        assertEquals("Board of Directors Discussion", communities.getSelectedItem().toString());
    }

    /**
     * Turns the default on and then off, leaving through home each time. The toggle must be hidden
     * on the next open.
     */
    @Test
    public void defaultDiscussionIsClearedWhenTurnedOff() {
        MainActivity main = openCommunity("Annual Conference 2025");
        Activity settings = openSettings(main);
        Driver.click(settings.findViewById(R.id.defaultRow));
        shadowOf(settings).clickMenuItem(android.R.id.home);
        Activity again = openSettings(main);
        assertTrue(shown(again, R.id.defaultToggle));
        Driver.click(again.findViewById(R.id.defaultRow));
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertFalse(shown(openSettings(main), R.id.defaultToggle));
    }

    /**
     * Accepts one invitation and declines the other, then reloads the tab to see none left. The
     * accepted community's member count rises from 2 to 3.
     */
    @Test
    public void invitationsAreAcceptedAndDeclined() {
        MainActivity main = signIn();
        openDrawer(main, "Inbox");
        Driver.click(main.findViewById(R.id.inboxButtonCommunityInvitations));
        ListView list = main.findViewById(R.id.inboxMessagesListView);
        Driver.waitUntil("the invitations", () -> Driver.rows(list).toString().contains("Join Young Professionals")
                && Driver.rows(list).toString().contains("Research Archive"));

        answer(list, "Join Young Professionals and help mentor the next generation of designers.", R.id.inboxMessageDetailButtonConfirm, "Community invitation accepted.");
        answer(list, "Your papers would fit the Research Archive well.", R.id.inboxMessageDetailButtonReject, "Community invitation declined.");

        // Switching to messages and back reloads the invitations tab.
        Driver.click(main.findViewById(R.id.inboxButtonMessages));
        Driver.click(main.findViewById(R.id.inboxButtonCommunityInvitations));
        Driver.waitUntil("no invitations left", () -> Driver.texts(main).contains("You have no community invitations."));

        filter(main, "All communities");
        openDrawer(main, "Young Professionals");
        Driver.waitUntil("the new member counted", () -> Driver.texts(main).contains("3 members"));
    }

    // --- steps ---------------------------------------------------------------------------------

    private void answer(ListView list, String text, int button, String toast) {
        Driver.clickRow(list, text);
        Activity detail = Driver.follow();
        Driver.waitUntil("the invitation", () -> detail.findViewById(button) != null && detail.findViewById(button).isShown());
        Driver.click(detail.findViewById(button));
        // Checked before any wait, so the buttons hide on the tap itself, not when the answer
        // returns.
        assertFalse(shown(detail, R.id.inboxMessageDetailButtonsContainer));
        Driver.waitUntil("the answer", () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(detail.isFinishing());
    }

    private MainActivity openCommunity(String name) {
        MainActivity main = signIn();
        openDrawer(main, name);
        // Waits for the fragment to exist, be resumed and show its rows, so callers can use its
        // toolbar menu and its rows.
        Driver.waitUntil("the community page", () -> page(main) != null && page(main).isResumed() && Driver.texts(main).contains("Community Members"));
        return main;
    }

    private Activity openMembers() {
        MainActivity main = openCommunity("Annual Conference 2025");
        Driver.click(main.findViewById(R.id.membersRow));
        Activity members = Driver.follow();
        assertEquals(CommunityMembersActivity.class, members.getClass());
        return members;
    }

    private static Activity openSettings(MainActivity main) {
        // The settings item may be missing or hidden until the page has loaded, so it is waited
        // for.
        Driver.waitUntil("the settings item", () -> {
            MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.settings);
            return item != null && item.isVisible();
        });
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.settings, 0);
        Activity settings = Driver.follow();
        assertEquals(CommunitySettingsActivity.class, settings.getClass());
        return settings;
    }

    private static android.support.v4.app.Fragment page(MainActivity main) {
        // Null until the community page fragment has been added.
        return main.getSupportFragmentManager().findFragmentByTag("CommunityFragment");
    }

    /** Taps the Communities header's filter icon in the drawer, then the option with this text. */
    private static void filter(MainActivity main, String option) {
        ListView menu = main.findViewById(R.id.nav_menu);
        Driver.waitUntil("the communities header", () -> labels(menu).contains("Communities"));
        int header = labels(menu).indexOf("Communities");
        // The header row is built with the adapter's getView instead of being taken from the
        // list's children, so its filter button can be clicked even when the header is not laid
        // out.
        Driver.click(menu.getAdapter().getView(header, null, menu).findViewById(R.id.filterButton));
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CommunityFilterDialog");
        // Tries the three filter options by their text; an unknown option raises the
        // AssertionError below.
        for (int id : new int[] {R.id.communityFilterMine, R.id.communityFilterAll, R.id.communityFilterCanJoin}) {
            TextView choice = dialog.getView().findViewById(id);
            if (option.contentEquals(choice.getText())) {
                Driver.click(choice);
                return;
            }
        }
        throw new AssertionError("No filter " + option);
    }

    private static List<String> labels(ListView menu) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Every adapter item is cast to MainMenuItem, so any other item type would throw.
            labels.add(((MainMenuItem) menu.getAdapter().getItem(i)).getLabel());
        }
        return labels;
    }

    private static void openDrawer(MainActivity main, String label) {
        ListView menu = main.findViewById(R.id.nav_menu);
        // Drawer items arrive with loads, so the label is waited for before the tap.
        Driver.waitUntil("the drawer item " + label, () -> labels(menu).contains(label));
        Flows.openDrawerItem(main, label);
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts: INVISIBLE and GONE both give false, and a missing view throws.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean finished(Object owner, String task) {
        // Reads the task field by name through reflection. Null means no task was started or it
        // was cleared, and both count as finished.
        AsyncTask<?, ?, ?> running = ReflectionHelpers.getField(owner, task);
        return running == null || running.getStatus() == AsyncTask.Status.FINISHED;
    }
}
