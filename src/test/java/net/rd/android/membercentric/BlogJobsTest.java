/*
 * Robolectric tests that drive the blog screens as a member would, through the shared Driver,
 * Flows and Host helpers. Each test signs in, reaches a screen through the drawer, a list row or a
 * menu item, acts on it, and asserts on list rows, view texts, toasts, dialogs and started
 * intents. Loads finish in the background, so most steps wait on a condition that marks the new
 * state instead of checking at once. Writes are read back after restart(), which starts the app
 * again while still signed in, so a change counts only once a fresh screen shows it. The private
 * helpers at the end compose the common paths to the blog list, the drafts list and an entry's
 * detail pages, and find views inside pager pages and dialogs.
 */
package net.rd.android.membercentric;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.host.Driver;
import net.rd.android.membercentric.host.Flows;
import net.rd.android.membercentric.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Blogs: browse, read, write, drafts, recommend, permalink, comments, related links. */
@RunWith(RobolectricTestRunner.class)
public class BlogJobsTest {

    /**
     * Title of the entry most detail tests open. List rows read as title, " | ", author and more,
     * which is why rows are matched with startsWith.
     */
    private static final String CALL = "Call for speakers: Annual Conference 2025";

    /**
     * Walks one list through paging, search, and the top-rated, popular and mine buttons, then
     * through a community's own blog list. Each step waits for the row count or first row that
     * marks the new state.
     */
    @Test
    public void browseAllMineSortedCommunityAndLoadMore() {
        MainActivity main = signIn();
        ListView list = blogs(main);
        List<String> rows = Driver.rows(list);
        // The sponsorship header, a page of 30 entries, newest first, then "Load more".
        assertEquals(32, rows.size());
        assertTrue(rows.get(1).startsWith("Venue and travel tips | Carla Moreno"));
        assertEquals("Load more", rows.get(31));
        Driver.clickRow(list, "Load more");
        // After the next page the count goes from 32 (header, 30 entries, "Load more") to 33
        // (header, 32 entries) with no "Load more" left, so index 32, the last row, holds the
        // oldest entry.
        Driver.waitUntil("the longer list", () -> Driver.rows(list).size() == 33);
        assertTrue(Driver.rows(list).get(32).startsWith("Field note 1 |"));

        MenuItem search = Driver.menuItem(main, R.id.search);
        // The action view must be expanded before its query is set. Submitting with true applies
        // the search, and 2 rows means the header plus one match.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Accessibility", true);
        Driver.waitUntil("the matching entry", () -> Driver.rows(list).size() == 2);
        assertTrue(Driver.rows(list).get(1).startsWith("Designing for accessibility"));
        search.collapseActionView();
        // Collapsing the search must bring back all 33 rows, so the second page loaded above is
        // kept.
        Driver.waitUntil("the whole list again", () -> Driver.rows(list).size() == 33);

        check(main, R.id.topRated);
        // A new sort starts again from the first page, so the count falls back to 32 even though
        // 33 rows were loaded before.
        Driver.waitUntil("top rated first", () -> Driver.rows(list).size() == 32
                && Driver.rows(list).get(1).startsWith("Designing for accessibility"));
        check(main, R.id.popular);
        Driver.waitUntil("most read first", () -> Driver.rows(list).get(1).startsWith("Harbor Supply joins as sponsor"));
        check(main, R.id.mine);
        // Under "mine", row 1 is the link into the drafts list, and entries start at row 2.
        Driver.waitUntil("my entries", () -> Driver.rows(list).get(1).equals("My Unpublished Blogs"));
        rows = Driver.rows(list);
        assertTrue(rows.get(2).startsWith(CALL + " | Ada Lindqvist"));
        // The loop runs to the last row, so this list must hold only the member's own entries and
        // no "Load more" row.
        for (String row : rows.subList(2, rows.size())) assertTrue(row, row.contains("| Ada Lindqvist |"));

        Flows.openDrawerItem(main, "Annual Conference 2025");
        // The community page's blogs row opens a separate screen, whose list loaded() waits on.
        Driver.click(main.findViewById(R.id.blogsRow));
        ListView community = loaded(Driver.follow());
        rows = Driver.rows(community);
        // Here rows 0 and 1 are both entries, so the community's list has no header row. Its two
        // entries are the count that writeAndPublishANewEntry later sees grow to three.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("Venue and travel tips") && rows.get(1).startsWith(CALL));
    }

    /**
     * The blog list is opened and the main screen returned to inside Host.whileServerWaits, so the
     * screen is left and resumed before its first load can finish. Afterwards the list must still
     * fill, and no "LoadingDialog" fragment may be left behind.
     */
    @Test
    public void blogListLeftDuringItsFirstLoadLoadsOnReturn() {
        MainActivity main = signIn();
        Host.whileServerWaits(() -> {
            Flows.openDrawerItem(main, "blog");
            Driver.returnTo(main, null, 0, null);
        });
        // Row 1, not row 0, because row 0 of the main blog list is the sponsorship header.
        assertTrue(Driver.rows(loaded(main)).get(1).startsWith("Venue and travel tips | Carla Moreno"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
    }

    /**
     * Checks one entry's detail page: the title in the action bar, the counts in the page's texts
     * and the body in the WebView. Then the author header and an in-site link must each start an
     * activity.
     */
    @Test
    public void readAnEntryAndFollowItsAuthorAndLinks() {
        Activity detail = openEntry(signIn(), CALL);
        assertEquals(CALL, ((AppCompatActivity) detail).getSupportActionBar().getTitle());
        View page = page(detail, CALL);
        List<String> texts = Driver.texts(page);
        assertTrue(texts.toString(), texts.containsAll(List.of("Ada Lindqvist",
                "2 recommendations", "2 Comments", "1 Related Link")));
        WebView content = page.findViewById(R.id.content);
        // Robolectric's WebView shadow records the HTML last passed to loadDataWithBaseURL. The
        // expected text spans a paragraph end, a <br> and the next paragraph.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("conference.</p><br><p>Send a short abstract"));

        Driver.click(page.findViewById(R.id.headerContainer));
        // Only the started intent is inspected here; the profile screen is not driven.
        Intent profile = Driver.nextStarted();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("faab9c9f-d6e8-4216-9054-cd2272dbbafc", profile.getStringExtra("ContactKey"));
        // A link on the organization's own site opens in the browser, signed in.
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "https://community.dri.example/conference");
        Intent browser = Driver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The link keeps its path and gains hlauthtoken as its first query parameter, since it had
        // none before.
        assertTrue(browser.getDataString().startsWith("https://community.dri.example/conference?hlauthtoken="));
    }

    /**
     * Swipes one page past the opened entry and recreates the activity as a rotation would. The
     * new instance must show the same page index.
     */
    @Test
    public void rotatingAnEntryKeepsThePageSwipedTo() {
        Activity detail = openEntry(signIn(), CALL);
        ViewPager pager = detail.findViewById(R.id.pager);
        int swiped = pager.getCurrentItem() + 1;
        pager.setCurrentItem(swiped);
        // Lets the pager settle on the new page before its state is saved by the recreate.
        Driver.idle();
        Activity rotated = Driver.recreate(detail);
        assertEquals(swiped, ((ViewPager) rotated.findViewById(R.id.pager)).getCurrentItem());
    }

    /**
     * The first send, with nothing typed, is refused for the missing body, and the second for the
     * missing title, so the body is checked before the title.
     */
    @Test
    public void writeAndPublishANewEntry() {
        MainActivity main = signIn();
        blogs(main);
        Driver.click(main.findViewById(R.id.fabCompose));
        Activity compose = Driver.follow();
        Driver.tapMenu(compose, R.id.send);
        assertEquals(compose.getString(R.string.ErrorEnterAMessage), ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.body)).setText("Bring your sketches to the studio on Friday.");
        Driver.tapMenu(compose, R.id.send);
        assertEquals(compose.getString(R.string.ErrorEnterATitle), ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.title)).setText("Open studio day");
        // The community spinner picks where the entry goes. choose() fails if no item has this
        // label.
        choose(compose.findViewById(R.id.community), "Annual Conference 2025");
        Driver.tapMenu(compose, R.id.send);
        // Sending asks two questions in turn. The first confirms saving; the second chooses
        // between publishing now (positive) and keeping a draft (negative, as in
        // deletingADraftBetweenOthersShowsTheNextOne).
        Driver.answerDialog(BUTTON_POSITIVE);   // save
        Driver.answerDialog(BUTTON_POSITIVE);   // publish now
        Driver.waitUntil("the entry to be saved", compose::isFinishing);

        MainActivity later = restart();
        // After the restart the new entry leads the list, since row 1 holds the newest entry.
        assertTrue(Driver.rows(blogs(later)).get(1).startsWith("Open studio day | Ada Lindqvist"));
        Flows.openDrawerItem(later, "Annual Conference 2025");
        // The community had two blog entries, so publishing one more there makes three.
        Driver.waitUntil("the community's blog count", () -> Driver.texts(later).contains("3 blog entries"));
    }

    /**
     * Edits one draft and publishes it, then deletes the other. The published one must reach the
     * blog list, and the drafts list must end empty.
     */
    @Test
    public void editPublishAndDeleteMyDrafts() {
        ListView drafts = drafts(signIn());
        // The first title is empty because the drafts list's header row has no text before " | ".
        assertEquals(List.of("", "Workshop ideas", "Notes on research ethics"), titles(drafts));
        Driver.clickRow(drafts, "Notes on research ethics");
        Activity detail = Driver.follow();
        Driver.tapMenu(detail, R.id.edit);
        // The edit intent is kept so that the compose screen's result can be handed back below
        // against this same request.
        Intent edit = Driver.nextStarted();
        Activity compose = Driver.open(edit);
        EditText title = compose.findViewById(R.id.title);
        assertEquals("Notes on research ethics", title.getText().toString());
        title.setText("Research ethics checklist");
        Driver.tapMenu(compose, R.id.send);
        Driver.answerDialog(BUTTON_POSITIVE);   // save
        Driver.answerDialog(BUTTON_POSITIVE);   // publish now
        Driver.waitUntil("the draft to be published", compose::isFinishing);
        // The published draft's screen closes when the compose screen hands back its result.
        shadowOf(detail).receiveResult(edit, shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
        assertTrue(detail.isFinishing());

        drafts = drafts(restart());
        // Publishing moved the edited draft out of the drafts list, leaving one draft.
        assertEquals(List.of("", "Workshop ideas"), titles(drafts));
        Driver.clickRow(drafts, "Workshop ideas");
        Activity last = Driver.follow();
        Driver.tapMenu(last, R.id.delete);
        // Delete asks for confirmation first; only the positive answer goes on to delete.
        assertEquals(last.getString(R.string.DialogMessageBlogDeleteConfirmation), shadowOf(Driver.dialog()).getMessage());
        Driver.answerDialog(BUTTON_POSITIVE);
        Driver.waitUntil("the last draft to be gone", last::isFinishing);

        MainActivity main = restart();
        assertTrue(Driver.rows(blogs(main)).get(1).startsWith("Research ethics checklist | Ada Lindqvist"));
        Activity unpublished = openDrafts(main);
        // With the last draft gone, the list shows its noItems view instead of rows.
        Driver.waitUntil("an empty draft list", () -> unpublished.findViewById(R.id.noItems).getVisibility() == View.VISIBLE);
    }

    /**
     * Saves two new drafts, then deletes the second of the four from its detail pager. The pager
     * must move to the draft that came after the deleted one.
     */
    @Test
    public void deletingADraftBetweenOthersShowsTheNextOne() {
        MainActivity main = signIn();
        for (String title : List.of("Open studio day", "Studio supplies")) {
            blogs(main);
            Driver.click(main.findViewById(R.id.fabCompose));
            Activity compose = Driver.follow();
            ((EditText) compose.findViewById(R.id.title)).setText(title);
            ((EditText) compose.findViewById(R.id.body)).setText("Bring your sketches.");
            Driver.tapMenu(compose, R.id.send);
            Driver.answerDialog(BUTTON_POSITIVE);   // save
            Driver.answerDialog(BUTTON_NEGATIVE);   // as a draft
            Driver.waitUntil("the draft to be saved", compose::isFinishing);
        }
        ListView drafts = drafts(restart());
        List<String> titles = titles(drafts);   // the header row, the two new drafts, then the seed's two
        // Indexes 3 and 4 hold the two drafts that were there before. The new ones take 1 and 2,
        // in an order the test does not rely on.
        assertEquals(List.of("Workshop ideas", "Notes on research ethics"), titles.subList(3, 5));
        Driver.clickRow(drafts, titles.get(2));   // the second of four
        AppCompatActivity detail = (AppCompatActivity) Driver.follow();
        Driver.tapMenu(detail, R.id.delete);
        Driver.answerDialog(BUTTON_POSITIVE);
        ViewPager pager = detail.findViewById(R.id.pager);
        Driver.waitUntil("the draft to be gone", () -> pager.getAdapter().getCount() == 3);
        // With pages in list order, the deleted draft sat at pager position 1 of 0..3. After
        // removal three pages remain, and position 1 holds what was at position 2, which both the
        // pager and the action bar must name.
        assertEquals("Workshop ideas", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
        assertEquals("Workshop ideas", detail.getSupportActionBar().getTitle().toString());
    }

    /**
     * Going home from an unchanged edit finishes at once. After a change it asks first, and a
     * negative answer keeps the editor open.
     */
    @Test
    public void cancellingAnEditAsksOnlyWhenSomethingChanged() {
        ListView drafts = drafts(signIn());
        Driver.clickRow(drafts, "Workshop ideas");
        Activity detail = Driver.follow();
        Driver.tapMenu(detail, R.id.edit);
        Activity unchanged = Driver.follow();
        unchanged.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(unchanged.isFinishing());

        // The detail screen is still showing, because the unchanged editor closed without
        // affecting it.
        Driver.tapMenu(detail, R.id.edit);
        Activity changed = Driver.follow();
        ((EditText) changed.findViewById(R.id.body)).append(" More ideas.");
        changed.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(changed.getString(R.string.DialogCancelConfirmationMessage), shadowOf(Driver.dialog()).getMessage());
        Driver.answerDialog(BUTTON_NEGATIVE);
        assertFalse(changed.isFinishing());
    }

    /**
     * Recommending adds one to the count and flips the menu title to unrecommend. After a restart
     * the server must still report 4, and unrecommending must return the count to 3.
     */
    @Test
    public void recommendAndUnrecommend() {
        Activity detail = openEntry(signIn(), "Designing for accessibility");
        assertTrue(Driver.texts(page(detail, "Designing for accessibility")).contains("3 recommendations"));
        Driver.tapMenu(detail, R.id.recommend);
        // The count in the page updates only after background work, hence the wait.
        Driver.waitUntil("4 recommendations", () -> Driver.texts(page(detail, "Designing for accessibility")).contains("4 recommendations"));
        assertEquals(detail.getString(R.string.MenuItemUnrecommend), Driver.menuItem(detail, R.id.recommend).getTitle().toString());

        Activity again = openEntry(restart(), "Designing for accessibility");
        assertTrue(Driver.texts(page(again, "Designing for accessibility")).contains("4 recommendations"));
        Driver.tapMenu(again, R.id.recommend);
        Driver.waitUntil("3 recommendations", () -> Driver.texts(page(again, "Designing for accessibility")).contains("3 recommendations"));
        assertEquals(again.getString(R.string.MenuItemRecommend), Driver.menuItem(again, R.id.recommend).getTitle().toString());
    }

    /**
     * After Host.server().reset() the comment delete and the recommend are expected to be refused,
     * and both screens must return to how they were. The comment stays with its delete button
     * enabled, and the recommend title and count are unchanged.
     */
    @Test
    public void aRefusedCommentDeleteOrRecommendIsUndoneOnScreen() {
        Activity detail = openEntry(signIn(), CALL);
        // Read before the tap so the title can be compared after the refused call.
        String recommend = Driver.menuItem(detail, R.id.recommend).getTitle().toString();
        Driver.click(page(detail, CALL).findViewById(R.id.commentsButton));
        ListView list = Driver.follow().findViewById(R.id.listView);
        Host.server().reset();
        // Lays out the list so its child views exist for childShowing to search.
        Driver.layout(list);
        Driver.click(Driver.childShowing(list, "The deadline is the end of May.").findViewById(R.id.delete));
        Driver.answerDialog(BUTTON_POSITIVE);
        Driver.waitForBackgroundWork();
        // Laid out again because the rows may have been rebuilt after the refusal.
        Driver.layout(list);
        View comment = Driver.childShowing(list, "The deadline is the end of May.");
        assertNotNull(Driver.rows(list).toString(), comment);
        assertTrue(comment.findViewById(R.id.delete).isEnabled());

        Driver.tapMenu(detail, R.id.recommend);
        Driver.waitForBackgroundWork();
        assertEquals(recommend, Driver.menuItem(detail, R.id.recommend).getTitle().toString());
        // 2 is the count the page showed before the tap.
        assertTrue(Driver.texts(page(detail, CALL)).contains("2 recommendations"));
    }

    /**
     * Narrows the drafts list to one draft by search, opens it, and has its delete refused after
     * Host.server().reset(). The screen must drop its loading dialog and stay open on that draft.
     */
    @Test
    public void aRefusedDeleteOfTheOnlyDraftShownKeepsItOpen() {
        MainActivity main = signIn();
        blogs(main);
        Activity unpublished = openDrafts(main);
        ListView drafts = loaded(unpublished);
        MenuItem search = Driver.menuItem(unpublished, R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Workshop", true);
        // The expected list is the header's empty title plus the single match.
        Driver.waitUntil("one draft", () -> titles(drafts).equals(List.of("", "Workshop ideas")));
        Driver.clickRow(drafts, "Workshop ideas");
        AppCompatActivity last = (AppCompatActivity) Driver.follow();
        Host.server().reset();
        Driver.tapMenu(last, R.id.delete);
        Driver.answerDialog(BUTTON_POSITIVE);
        Driver.waitForBackgroundWork();
        assertNull(last.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        assertFalse(last.isFinishing());
        assertEquals("Workshop ideas", last.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void copyThePermalink() {
        Activity detail = openEntry(signIn(), CALL);
        Driver.tapMenu(detail, R.id.permalink);
        // The permalink item confirms with this toast and puts the entry's web address on the
        // clipboard; only the beginning of the address is checked.
        assertEquals(detail.getString(R.string.BlogToastCopiedPermalink), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("https://community.dri.example/blogs/"));
    }

    /**
     * Own comments are added, edited and deleted through dialogs. After the restart 2 rows remain:
     * the entry began with 2 comments, one was added and one deleted.
     */
    @Test
    public void addEditAndDeleteMyComments() {
        Activity detail = openEntry(signIn(), CALL);
        Driver.click(page(detail, CALL).findViewById(R.id.commentsButton));
        Activity comments = Driver.follow();
        ListView list = comments.findViewById(R.id.listView);
        // Only my own comments can be edited or deleted.
        assertEquals(View.GONE, Driver.row(list, "I would like to present our campus study.").findViewById(R.id.edit).getVisibility());

        Driver.click(comments.findViewById(R.id.fabCompose));
        // type() fills the dialog the compose button opened and confirms it.
        type("Looking forward to the proposals.");
        // The new comment appears at row 0, so comments are listed newest first.
        Driver.waitUntil("my new comment", () -> Driver.rows(list).get(0).contains("Looking forward to the proposals."));
        Driver.click(Driver.row(list, "Looking forward to the proposals.").findViewById(R.id.edit));
        type("Looking forward to your proposals!");
        Driver.waitUntil("my edited comment", () -> Driver.rows(list).get(0).contains("Looking forward to your proposals!"));
        Driver.click(Driver.row(list, "The deadline is the end of May.").findViewById(R.id.delete));
        assertEquals(comments.getString(R.string.DialogMessageCommentDelete), shadowOf(Driver.dialog()).getMessage());
        Driver.answerDialog(BUTTON_POSITIVE);
        // Lets the delete finish before the app is started again.
        Driver.waitForBackgroundWork();

        Activity again = openEntry(restart(), CALL);
        Driver.click(page(again, CALL).findViewById(R.id.commentsButton));
        List<String> rows = Driver.rows(Driver.follow().findViewById(R.id.listView));
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).contains("Looking forward to your proposals!") && rows.get(1).contains("campus study"));
    }

    /**
     * Adds a related link, removes the existing one and opens the new one. After the restart the
     * count is still 1 (1 + 1 − 1).
     */
    @Test
    public void addAndRemoveRelatedLinks() {
        Activity detail = openEntry(signIn(), CALL);
        Driver.click(page(detail, CALL).findViewById(R.id.relatedLinksButton));
        Activity links = Driver.follow();
        ListView list = links.findViewById(R.id.listView);
        Driver.click(links.findViewById(R.id.fabCompose));
        // A link typed without a scheme gets "http://".
        type("www.dri.example/call-for-speakers");
        Driver.waitUntil("the new link", () -> Driver.rows(list).get(0).equals("http://www.dri.example/call-for-speakers"));
        Driver.click(Driver.row(list, "https://conference.dri.example/speakers").findViewById(R.id.delete));
        Driver.answerDialog(BUTTON_POSITIVE);
        // Checked right after the dialog with no wait, so the row leaves the list as soon as the
        // delete is confirmed.
        assertEquals(List.of("http://www.dri.example/call-for-speakers"), Driver.rows(list));
        Driver.clickRow(list, "http://www.dri.example/call-for-speakers");
        // Tapping a link starts an intent whose data is exactly that URL.
        assertEquals("http://www.dri.example/call-for-speakers", Driver.nextStarted().getDataString());
        // Lets the pending add and delete finish before the restart.
        Driver.waitForBackgroundWork();

        Activity again = openEntry(restart(), CALL);
        assertTrue(Driver.texts(page(again, CALL)).contains("1 Related Link"));
        Driver.click(page(again, CALL).findViewById(R.id.relatedLinksButton));
        assertEquals(List.of("http://www.dri.example/call-for-speakers"), Driver.rows(Driver.follow().findViewById(R.id.listView)));
    }

    /**
     * For this entry the recommend item is hidden, and the comment and link screens offer no
     * compose button.
     */
    @Test
    public void outsideAnEntrysCommunityNoRecommendCommentOrLink() {
        Activity detail = openEntry(signIn(), "Mentoring circle kickoff");
        assertFalse(Driver.menuItem(detail, R.id.recommend).isVisible());
        Driver.click(page(detail, "Mentoring circle kickoff").findViewById(R.id.commentsButton));
        assertEquals(View.GONE, Driver.follow().findViewById(R.id.fabCompose).getVisibility());
        Driver.click(page(detail, "Mentoring circle kickoff").findViewById(R.id.relatedLinksButton));
        assertEquals(View.GONE, Driver.follow().findViewById(R.id.fabCompose).getVisibility());
    }

    /**
     * Signs in with the site, organization, user and password all tests share, and returns the
     * main screen.
     */
    private static MainActivity signIn() {
        return Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
    }

    /** The app started again later (still signed in): its main screen. */
    private static MainActivity restart() {
        // The cast assumes the screen the fresh start settles on is the main screen.
        return (MainActivity) Driver.settle(Driver.start(null), 1000);
    }

    private static ListView blogs(MainActivity main) {
        // Opens the blog list from the drawer and waits until it holds entries.
        Flows.openDrawerItem(main, "blog");
        return loaded(main);
    }

    /** The blog list of the screen, once it shows entries. */
    private static ListView loaded(Activity screen) {
        ListView list = screen.findViewById(R.id.listView);
        // More than one row is required, because a single row may be only the header.
        Driver.waitUntil("the blog list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return list;
    }

    private static Activity openDrafts(MainActivity main) {
        // Requires the main screen to show the blog list, whose mine button brings up the drafts
        // row. drafts() and the tests call blogs() first for this reason.
        check(main, R.id.mine);
        ListView list = main.findViewById(R.id.listView);
        Driver.waitUntil("my entries", () -> Driver.rows(list).contains("My Unpublished Blogs"));
        Driver.clickRow(list, "My Unpublished Blogs");
        return Driver.follow();
    }

    private static ListView drafts(MainActivity main) {
        // blogs() runs first so that the mine button and the list exist for openDrafts.
        blogs(main);
        return loaded(openDrafts(main));
    }

    private static Activity openEntry(MainActivity main, String title) {
        // Opens the blog list, taps the entry's row and returns the detail screen it starts.
        Driver.clickRow(blogs(main), title);
        return Driver.follow();
    }

    private static List<String> titles(ListView list) {
        // The separator is escaped because split takes a regex, in which a bare | is alternation.
        // A row with no separator comes back whole, so "Load more" stays as it is and the header
        // gives "".
        return Driver.rows(list).stream().map(row -> row.split(" \\| ")[0]).collect(Collectors.toList());
    }

    /** The detail screen's page of the entry with this title. */
    private static View page(Activity detail, String title) {
        ViewPager pager = detail.findViewById(R.id.pager);
        // Only pages the pager currently holds as child views are searched. A title on a page that
        // is not attached raises the AssertionError below.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView shown = pager.getChildAt(i).findViewById(R.id.descriptionTitle);
            // contentEquals compares against the CharSequence the TextView holds, with no
            // toString. Pages without a descriptionTitle view are skipped.
            if (shown != null && title.contentEquals(shown.getText())) return pager.getChildAt(i);
        }
        throw new AssertionError("No page shows " + title);
    }

    /** Taps a filter or sort button of the blog list. */
    private static void check(Activity screen, int id) {
        // idle() runs the work the click posts, so the new load has started before the caller
        // waits.
        screen.findViewById(id).performClick();
        Driver.idle();
    }

    private static void choose(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // There is no break, so with duplicate labels the last match is selected. With no
            // match, the assert below fails and shows the current selection.
            if (label.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
        }
        assertEquals(label, spinner.getSelectedItem().toString());
    }

    /** Types the text into the dialog's field and taps its positive button. */
    private static void type(String text) {
        // Searches the window of the dialog Driver.dialog() returns. If it holds no EditText,
        // field returns null and setText throws.
        EditText field = field((ViewGroup) Driver.dialog().getWindow().getDecorView());
        field.setText(text);
        Driver.answerDialog(BUTTON_POSITIVE);
    }

    private static EditText field(ViewGroup group) {
        // Depth-first in child order: descends into each ViewGroup before the next sibling,
        // returns the first EditText met, and returns null when there is none.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) return (EditText) child;
            EditText found = child instanceof ViewGroup ? field((ViewGroup) child) : null;
            if (found != null) return found;
        }
        return null;
    }
}
