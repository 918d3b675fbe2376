/*
 * Drives the app's library screens end to end under Robolectric: each test signs in, opens the
 * drawer's libraries and taps through collections and document pages, checking visible texts, menu
 * titles and started intents. The private helpers at the bottom chain together: libraries signs in
 * and waits for the list, open taps a row or text and waits until the next screen's loading dialog
 * is gone, and document is two opens in a row. The pageView and page helpers read only the pager
 * page currently shown. Server replies arrive asynchronously, so most checks after a tap go
 * through Driver.waitUntil instead of asserting at once.
 */
package net.rd.android.membercentric;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.host.Driver;
import net.rd.android.membercentric.host.Flows;
import net.rd.android.membercentric.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Resource libraries, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * Document key of the Call for Papers entry, used only to build the expected web page address
     * in readsADocumentAndOpensItsAttachmentAndWebPage.
     */
    private static final String CALL_FOR_PAPERS_KEY = "b0567812-8382-456e-8642-35eb281cdb93";
    /**
     * Library that reopen always goes through, so every reopened title must be an entry of this
     * library.
     */
    private static final String CONFERENCE = "Annual Conference 2025 Library";

    @Test
    public void browsesLibrariesAndCollections() {
        MainActivity main = libraries("design", "Design Research Institute");
        // The entry counts shown under each library name are checked here as well as the names.
        assertTrue(Driver.texts(main).containsAll(asList("Latest Entries", "My Favorites", "My Entries",
                "Board of Directors Library", "4 library entries", "DRI Resource Center", "31 library entries")));

        ListView latest = open(main, "Latest Entries").findViewById(R.id.libraryEntriesListView);
        // A first page holds 30 entries plus a trailing "Load more" row, hence 31 rows with "Load
        // more" at index 30.
        assertEquals(31, Driver.rows(latest).size());
        assertEquals("Load more", Driver.rows(latest).get(30));
        Driver.clickRow(latest, "Load more");
        // The second page adds 18 entries (30 + 18 = 48) and, being the last, drops the "Load
        // more" row; the row count is polled because the page loads asynchronously.
        Driver.waitUntil("48 latest entries", () -> Driver.rows(latest).size() == 48);
        assertFalse(Driver.rows(latest).contains("Load more"));

        assertEquals(asList("Speaker Guidelines", "Strategic Plan 2025-2027"), titles(open(main, "My Favorites")));
        assertEquals(asList("Committee Charter Template", "Service Blueprint Case Studies", "Call for Papers", "Strategic Plan 2025-2027"),
                titles(open(main, "My Entries")));

        // This library reports 31 entries, one more than a page, so its screen also starts with
        // "Load more" and the 31st entry appears only after the click.
        Activity center = open(main, "DRI Resource Center");
        assertTrue(Driver.texts(center).containsAll(asList("Welcome Pack for New Members", "Load more")));
        Driver.clickText(center, "Load more");
        Driver.waitUntil("the 31st entry", () -> Driver.texts(center).contains("Membership Renewal Form"));
        assertFalse(Driver.texts(center).contains("Load more"));
    }

    @Test
    public void searchesTheLibrariesByName() {
        MainActivity main = libraries("design", "Design Research Institute");
        MenuItem search = Driver.menuItem(main, R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("board", false);
        // Lets the filter run on the main looper before the shown names are read.
        Driver.idle();
        // The lower-case "board" matching "Board of Directors Library" shows the name filter
        // ignores case.
        assertTrue(Driver.texts(main).contains("Board of Directors Library"));
        assertFalse(Driver.texts(main).contains("DRI Resource Center"));
        search.collapseActionView();
        Driver.idle();
        // Collapsing the search view must bring back the libraries the filter hid.
        assertTrue(Driver.texts(main).containsAll(asList("Board of Directors Library", "DRI Resource Center")));
    }

    @Test
    public void listsOnlyLibrariesWithEntriesThatTheMemberMayView() {
        MainActivity main = libraries("northern", "Northern Coast Society");
        List<String> texts = Driver.texts(main);
        // Only the first library may appear; per the test name, the other two have no entries this
        // member may view.
        assertTrue(texts.contains("Coastal Chapter Library"));
        assertFalse(texts.contains("Photography Circle Library"));
        assertFalse(texts.contains("Volunteers Council Library"));
    }

    @Test
    public void opensTheLastEntryOfAFullPage() {
        Activity center = open(libraries("design", "Design Research Institute"), "DRI Resource Center");
        List<String> texts = Driver.texts(center);
        // Assumes each entry contributes two texts with the title first, so the text two before
        // "Load more" is the title of the page's last entry; for example, with "Load more" at
        // index 62 the title is at index 60.
        String last = texts.get(texts.indexOf("Load more") - 2);
        Activity detail = open(center, last);
        // The document screen's toolbar title must match the tapped title, proving the last row of
        // a full page opens its own entry.
        assertEquals(last, ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void filtersALibrarysEntriesInAnyCase() {
        Activity entries = open(libraries("design", "Design Research Institute"), CONFERENCE);
        MenuItem search = Driver.menuItem(entries, R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Call", true);
        Driver.idle();
        assertTrue(Driver.texts(entries).contains("Call for Papers"));
        assertFalse(Driver.texts(entries).contains("Speaker Guidelines"));
    }

    @Test
    public void screensLeftDuringTheirFirstLoadLoadOnReturn() {
        MainActivity main = Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
        // The drawer is opened and the main screen left and resumed while the libraries' first
        // load is held back, so that load must finish after the return.
        Host.whileServerWaits(() -> {
            Flows.openDrawerItem(main, "library");
            Driver.returnTo(main, null, 0, null);
        });
        Driver.waitUntil("the libraries", () -> Driver.texts(main).contains("DRI Resource Center"));
        // No loading dialog may be left behind once the returned screen has loaded.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));

        FragmentActivity center = leftWhileLoading(main, "DRI Resource Center");
        Driver.waitUntil("the library's entries", () -> Driver.texts(center).contains("Welcome Pack for New Members"));
        assertNull(center.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));

        FragmentActivity latest = leftWhileLoading(main, "Latest Entries");
        ListView list = latest.findViewById(R.id.libraryEntriesListView);
        // The adapter may still be null right after the return, so it is checked before the rows
        // are counted.
        Driver.waitUntil("the latest entries", () -> list.getAdapter() != null && Driver.rows(list).size() == 31);
        assertNull(latest.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
    }

    @Test
    public void opensAnEntryLoadedAfterASearchWasClosed() {
        Activity latest = open(libraries("design", "Design Research Institute"), "Latest Entries");
        ListView list = latest.findViewById(R.id.libraryEntriesListView);
        MenuItem search = Driver.menuItem(latest, R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Guide", true);
        // Fewer than 31 rows means the search filter has been applied to the first page.
        Driver.waitUntil("the matching entries", () -> Driver.rows(list).size() < 31);
        search.collapseActionView();
        // Closing the search must restore the full first page of 30 entries plus "Load more"
        // before more are loaded.
        Driver.waitUntil("all latest entries", () -> Driver.rows(list).size() == 31);
        Driver.clickRow(list, "Load more");
        Driver.waitUntil("48 latest entries", () -> Driver.rows(list).size() == 48);
        // Index 47 is the last of the 48 rows; rows read "title | date", so splitting on the
        // escaped pipe keeps only the title.
        String last = Driver.rows(list).get(47).split(" \\| ")[0];
        Activity detail = open(latest, last);
        assertEquals(last, ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void readsADocumentAndOpensItsAttachmentAndWebPage() {
        Activity detail = document(libraries("design", "Design Research Institute"), CONFERENCE, "Call for Papers");
        assertTrue(page(detail).containsAll(asList("Ada Lindqvist", "Call for Papers", "2 recommendations",
                "Submit your paper for the Annual Conference 2025 by June 30.", "call-for-papers-2025.pdf")));

        Driver.clickText(detail, "call-for-papers-2025.pdf");
        Intent attachment = Driver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, attachment.getAction());
        // The download address carries the stored auth token for the community, read here so the
        // expected address can be built.
        String token = PreferencesManager.getAuthToken(detail, "dri").getToken();
        assertEquals(Uri.parse("https://community.dri.example/resources/download/call-for-papers-2025.pdf?hlauthtoken=" + token), attachment.getData());

        Driver.clickText(detail, "Submit your paper for the Annual Conference 2025 by June 30.");
        // Tapping the description opens the document's web page, addressed by its document key.
        assertEquals("http://dri.connectedcommunity.org/browse/resources/viewdocument/?DocumentKey=" + CALL_FOR_PAPERS_KEY,
                Driver.nextStarted().getDataString());
    }

    @Test
    public void favoritesAndUnfavoritesADocument() {
        MainActivity main = libraries("design", "Design Research Institute");
        Activity detail = document(main, CONFERENCE, "Venue and Travel Information");
        Driver.tapMenu(detail, R.id.favorite);
        // The favorite menu item's title flips at once, before any server reply is awaited.
        assertEquals("Remove from favorites", Driver.menuItem(detail, R.id.favorite).getTitle().toString());
        // Each poll opens My Favorites again, so the check passes only once a fresh read from the
        // server includes the document.
        Driver.waitUntil("the favorite in My Favorites", () -> titles(open(main, "My Favorites")).contains("Venue and Travel Information"));

        // Reopening gives a fresh read, so the menu starts from the favorite state the server now
        // reports.
        detail = reopen(main, "Venue and Travel Information");
        Driver.tapMenu(detail, R.id.favorite);
        assertEquals("Add to favorites", Driver.menuItem(detail, R.id.favorite).getTitle().toString());
        Driver.waitUntil("My Favorites without it", () -> !titles(open(main, "My Favorites")).contains("Venue and Travel Information"));
    }

    @Test
    public void recommendsAndUnrecommendsADocument() {
        MainActivity main = libraries("design", "Design Research Institute");
        Activity detail = document(main, CONFERENCE, "Venue and Travel Information");
        Driver.tapMenu(detail, R.id.recommend);
        Driver.waitUntil("the new count", () -> page(detail).contains("1 recommendation"));

        // A fresh read must show the stored count and the recommended state, not only the page
        // that was tapped.
        Activity again = reopen(main, "Venue and Travel Information");
        assertTrue(page(again).contains("1 recommendation"));
        assertEquals("Remove recommendation", Driver.menuItem(again, R.id.recommend).getTitle().toString());
        Driver.tapMenu(again, R.id.recommend);
        Driver.waitUntil("the count back at 0", () -> page(again).contains("0 recommendations"));
        assertEquals("Recommend", Driver.menuItem(again, R.id.recommend).getTitle().toString());
    }

    @Test
    public void onlyCommunityMembersMayRecommendCommentOrLink() {
        // In this library's document the member is not a community member, so the recommend item
        // is hidden and the action button is gone.
        Activity detail = document(libraries("design", "Design Research Institute"), "Research Archive Library", "Eye-Tracking Data Set 2021");
        assertFalse(Driver.menuItem(detail, R.id.recommend).isVisible());
        assertEquals(View.GONE, pageView(detail).findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void addsEditsAndDeletesOwnComment() {
        MainActivity main = libraries("design", "Design Research Institute");
        Activity detail = document(main, CONFERENCE, "Speaker Guidelines");
        tapFab(detail, R.id.fabAddComment);
        // Enters the comment through the dialog and confirms it with the positive button.
        answerDialog("Are slides due before the event?");
        Driver.waitUntil("the new comment", () -> page(detail).contains("Are slides due before the event?"));

        Driver.click(pageView(detail).findViewById(R.id.edit));
        EditText input = (EditText) shadowOf(Driver.dialog()).getView();
        // The edit dialog must open prefilled with the comment's current text.
        assertEquals("Are slides due before the event?", input.getText().toString());
        answerDialog("Are slides due a week before the event?");
        Driver.waitUntil("the edited comment", () -> page(detail).contains("Are slides due a week before the event?"));

        Activity again = reopen(main, "Speaker Guidelines");
        assertTrue(page(again).contains("Are slides due a week before the event?"));
        View delete = pageView(again).findViewById(R.id.delete);
        Driver.click(delete);
        // Declining the confirmation must leave the comment in place.
        Driver.answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(page(again).contains("Are slides due a week before the event?"));
        Driver.click(delete);
        assertEquals("Delete this comment?", shadowOf(Driver.dialog()).getMessage().toString());
        Driver.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // Confirming disables the delete button and removes the comment from the page at once; the
        // reopen below then checks the server dropped it too.
        assertFalse(delete.isEnabled());
        assertFalse(page(again).contains("Are slides due a week before the event?"));
        Driver.waitUntil("the comment gone for good", () -> !page(reopen(main, "Speaker Guidelines")).contains("Are slides due a week before the event?"));
    }

    @Test
    public void onlyOwnCommentsAndLinksCanBeChanged() {
        View page = pageView(document(libraries("design", "Design Research Institute"), CONFERENCE, "Call for Papers"));
        View comments = page.findViewById(R.id.commentsItemsContainer);
        // On this document the first comment is the member's own and shows edit and delete, while
        // the second belongs to someone else and shows neither.
        assertEquals(asList(View.VISIBLE, View.GONE), asList(child(comments, 0, R.id.edit), child(comments, 1, R.id.edit)));
        assertEquals(asList(View.VISIBLE, View.GONE), asList(child(comments, 0, R.id.delete), child(comments, 1, R.id.delete)));
        // The first related link is not the member's own, so its delete control is gone.
        assertEquals(View.GONE, child(page.findViewById(R.id.relatedLinksItemsContainer), 0, R.id.delete));
    }

    @Test
    public void addsALinkWithoutSchemeAndRemovesIt() {
        MainActivity main = libraries("design", "Design Research Institute");
        Activity detail = document(main, CONFERENCE, "Speaker Guidelines");
        tapFab(detail, R.id.fabAddRelated);
        answerDialog("www.example.org/slides-howto");
        Driver.waitUntil("the new link", () -> page(detail).contains("http://www.example.org/slides-howto"));

        Activity again = reopen(main, "Speaker Guidelines");
        assertTrue(page(again).contains("http://www.example.org/slides-howto"));
        Driver.click(pageView(again).findViewById(R.id.delete));
        Driver.answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(page(again).contains("http://www.example.org/slides-howto"));
        Driver.waitUntil("the link gone for good", () -> !page(reopen(main, "Speaker Guidelines")).contains("http://www.example.org/slides-howto"));
    }

    /** Signs in as ada and opens the drawer's libraries, once they have loaded. */
    private static MainActivity libraries(String search, String organization) {
        // Every test that calls this signs in as the same member with the same password.
        MainActivity main = Flows.signIn(search, organization, "ada", "ada-pass-1");
        Flows.openDrawerItem(main, "library");
        // "My Entries" is one of the collection rows, so its presence marks the libraries list as
        // loaded.
        Driver.waitUntil("the libraries", () -> Driver.texts(main).contains("My Entries"));
        return main;
    }

    /** Taps the text (a row of a collection's list or a view) and opens the screen it starts, once loaded. */
    private static Activity open(Activity from, String text) {
        // A collection screen has an entries list and its rows are tapped through it; any other
        // screen is searched for a view with the text.
        ListView list = from.findViewById(R.id.libraryEntriesListView);
        if (list != null) Driver.clickRow(list, text);
        else Driver.clickText(from, text);
        // The activity the tap started is launched so the returned screen is live.
        FragmentActivity next = (FragmentActivity) Driver.follow();
        // The next screen's first load is over once no fragment tagged "LoadingDialog" remains.
        Driver.waitUntil("the loading dialog to close", () -> next.getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null);
        return next;
    }

    /** Taps the text and pauses and resumes the screen it opens while that screen's first load is under way. */
    private static FragmentActivity leftWhileLoading(Activity from, String text) {
        // A one-element array lets the lambda hand the started screen back to this method.
        FragmentActivity[] next = new FragmentActivity[1];
        Host.whileServerWaits(() -> {
            Driver.clickText(from, text);
            next[0] = (FragmentActivity) Driver.follow();
            // The pause and resume happen inside the held-back block, so they come before the
            // first load completes.
            Driver.returnTo(next[0], null, 0, null);
        });
        return next[0];
    }

    /** The document titles of a collection's list, without their dates. */
    private static List<String> titles(Activity collection) {
        List<String> titles = new ArrayList<>();
        // Rows read "title | date"; the pipe is escaped because split takes a regular expression.
        for (String row : Driver.rows((ListView) collection.findViewById(R.id.libraryEntriesListView))) titles.add(row.split(" \\| ")[0]);
        return titles;
    }

    /**
     * Opens the library from the main screen, then the titled document inside it, each step
     * waiting for its load.
     */
    private static Activity document(MainActivity main, String library, String title) {
        return open(open(main, library), title);
    }

    /** Opens the conference document again from the libraries (a fresh read). */
    private static Activity reopen(MainActivity main, String title) {
        return document(main, CONFERENCE, title);
    }

    /** The shown page of a document screen (the pager also holds its neighbours). */
    private static View pageView(Activity detail) {
        // The pager fragment is found by its tag; its child pages include the neighbours kept
        // beside the shown one.
        Fragment pager = ((FragmentActivity) detail).getSupportFragmentManager().findFragmentByTag("LibraryEntriesPagerFragment");
        for (Fragment page : pager.getChildFragmentManager().getFragments()) {
            // Only the shown page has its menu visible, which picks it out of the neighbours.
            if (page.isMenuVisible()) return page.getView();
        }
        throw new AssertionError("No page shown");
    }

    private static List<String> page(Activity detail) {
        return Driver.texts(pageView(detail));
    }

    private static int child(View list, int index, int id) {
        // Returns the visibility of the view with the id inside the index-th child, such as a
        // comment row's edit or delete control.
        return ((android.view.ViewGroup) list).getChildAt(index).findViewById(id).getVisibility();
    }

    /** Opens the page's action button menu and taps one of its buttons. */
    private static void tapFab(Activity detail, int id) {
        // The action menu must be expanded before its inner buttons can be tapped.
        Driver.click(pageView(detail).findViewById(R.id.fab_expand_menu_button));
        Driver.click(pageView(detail).findViewById(id));
    }

    /** Types the text into the open dialog and taps its positive button. */
    private static void answerDialog(String text) {
        ((EditText) shadowOf(Driver.dialog()).getView()).setText(text);
        // Confirms the dialog with its positive button, which sends the typed text.
        Driver.answerDialog(AlertDialog.BUTTON_POSITIVE);
    }
}
