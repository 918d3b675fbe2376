/*
 * Robolectric tests that drive the app's discussion screens end to end, through the Driver, Flows
 * and Host helpers. Each test signs in, either through threads() or lazily inside openThread(),
 * then moves on by clicking rows and following the activity each click starts. Loads run on
 * background tasks, so tests wait on conditions rather than on fixed steps. The @Before hook wraps
 * the AsyncTask executor so that a shared counter tracks tasks in flight, and quiet() waits for
 * that counter to reach zero before a test checks state changed by an action nobody waits on. The
 * pager helpers (openPost, showPage, current, page) locate the post fragment that is showing.
 */
package net.rd.android.membercentric;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.rd.android.membercentric.activity.DiscussionMessageComposeActivity;
import net.rd.android.membercentric.activity.DiscussionsActivity;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.activity.MentionLookupActivity;
import net.rd.android.membercentric.host.Driver;
import net.rd.android.membercentric.host.Flows;
import net.rd.android.membercentric.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Discussions, signed in as Ada of the Design Research Institute. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionJobsTest {

    /**
     * Subjects of the two threads the tests open. Row and title checks are built from them; for
     * example, a reply's title is "RE:" + BUDGET.
     */
    private static final String VENUE = "Which venue should host the 2025 conference?";
    private static final String BUDGET = "Budget review 2025";

    /**
     * Set by threads(). JUnit makes a new instance for each test, so every test starts with null,
     * and openThread() signs in only in that case.
     */
    private MainActivity main;
    /**
     * Goes up when a task is handed over and down after it has run, so it reads zero only when no
     * wrapped task is queued or running.
     */
    private final AtomicInteger running = new AtomicInteger();

    /** Counts the app's background tasks (all run on AsyncTask's pool) so that quiet() can wait for them. */
    @Before
    public void countTasks() {
        // Incrementing here, on the submitting thread and before queueing, means quiet() cannot
        // see zero in the gap between a submit and the task's start.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            // Tasks still run on the real pool, off the main looper, so tests must poll with
            // waitUntil instead of only idling the looper.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    // The decrement sits in finally so that a task that throws still lowers the
                    // count; otherwise quiet() would never see zero.
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    /** All my communities' threads, newest first, 30 and a "Load more" row that brings the rest. */
    @Test
    public void browseRecentThreadsAndLoadMore() {
        ListView list = threads();
        List<String> rows = Driver.rows(list);
        // Row 0 is not a thread, so index 1 is the newest thread. Its text is subject, community,
        // reply count and more, joined by " | ".
        assertTrue(rows.get(1), rows.get(1).startsWith(VENUE + " | Annual Conference 2025 | 3 replies | Harbor Supply Co."));
        // Rows 1 to 30 hold the first 30 threads, so the "Load more" row lands at index 31.
        assertEquals("Load more", rows.get(31));
        Driver.clickRow((AdapterView<?>) list, "Load more");
        // 33 rows means row 0 plus 32 threads. Row 32 is a thread, so the two older threads have
        // taken the place of the "Load more" row.
        Driver.waitUntil("the older threads", () -> Driver.rows(list).size() == 33);
        assertTrue(Driver.rows(list).get(32).startsWith("Welcome to the conference planning group | Annual Conference 2025"));

        // One community's discussion: its page's Discussions row.
        Driver.waitUntil("the communities in the drawer", () -> Driver.rows((ListView) main.findViewById(R.id.nav_menu)).contains("Board of Directors"));
        // The drawer fills in asynchronously; without the wait above, the community item would not
        // yet exist.
        Flows.openDrawerItem(main, "Board of Directors");
        View discussions = main.findViewById(R.id.discussionsRow);
        // The community page loads before its Discussions row is shown, and clicking a hidden view
        // would test nothing.
        Driver.waitUntil("the community", () -> discussions.isShown());
        Driver.click(discussions);
        // Driver.follow() hands back the activity that the click started.
        DiscussionsActivity board = (DiscussionsActivity) Driver.follow();
        ListView boardList = board.findViewById(R.id.listMessagesListView);
        Driver.waitUntil("the board's threads", () -> Driver.rows(boardList).size() == 2);
        assertTrue(Driver.rows(boardList).get(0).startsWith(BUDGET + " | 4 replies | Ben Okafor"));
        // The subtitle names the community's discussion, not the community alone.
        assertEquals("Board of Directors Discussion", board.getSupportActionBar().getSubtitle());
    }

    /** The search icon finds posts by their words; closing the search brings the threads back. */
    @Test
    public void searchPosts() {
        ListView list = threads();
        MenuItem search = Driver.menuItem(main, R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("auditorium", true);
        // Search hits carry no reply count. Requiring no "replies" in row 1 tells the result list
        // apart from the thread list, which also has a row 1.
        Driver.waitUntil("the results", () -> Driver.rows(list).size() == 2 && !Driver.rows(list).get(1).contains("replies"));
        // A hit shows the reply's own subject ("RE:" + thread subject), the discussion's name and
        // the author.
        assertTrue(Driver.rows(list).get(1).startsWith("RE:" + VENUE + " | Annual Conference 2025 Discussion | Carla Moreno"));
        search.collapseActionView();
        // Only the looper is idled, so this check relies on the thread rows being back once
        // main-thread work has run.
        Driver.idle();
        assertTrue(Driver.rows(list).get(2).startsWith(BUDGET + " | Board of Directors | 4 replies"));
    }

    /** A thread shows its first post and the last replies; a post opens on its own page, with its attachments. */
    @Test
    public void readThreadAndPost() {
        Activity thread = openThread(BUDGET);
        ListView posts = thread.findViewById(R.id.threadListView);
        // Row 0 is the thread's first post. Row 1 stands in for the older replies that are hidden:
        // 4 replies minus the last 2 shown leaves 2.
        assertEquals("Show 2 previous replies", Driver.rows(posts).get(1));
        // The click goes to the button inside the row, not to the row.
        Driver.click(Driver.row(posts, "Show 2 previous replies").findViewById(R.id.showMoreButton));
        // Before the click: first post, show-more row and 2 replies, 4 rows. After it: first post
        // and all 4 replies, 5 rows.
        assertEquals(5, Driver.rows(posts).size());
        Activity post = openPost(thread, "Travel costs look high compared with last year.");
        assertEquals("RE:" + BUDGET, ((AppCompatActivity) post).getSupportActionBar().getTitle());
        assertTrue(page(post).contains("Ada Lindqvist"));
        assertTrue(webText(current(post).getView(), R.id.listMessageDetailBody).contains("Travel costs look high compared with last year."));
        // Page 0 of the pager is the thread's first post, which holds the attachment link checked
        // next.
        showPage(post, 0);
        assertTrue(page(post).contains("Ben Okafor"));
        // Attachments appear in the body HTML as links whose text is the file name.
        assertTrue(webText(current(post).getView(), R.id.listMessageDetailBody).contains(">Draft budget 2025.pdf</a>"));
    }

    /** The compose button posts to the community chosen in the spinner; the list then shows the thread. */
    @Test
    public void startNewPost() {
        // Called only to sign in and set main; composeNew() needs main's compose button.
        threads();
        DiscussionMessageComposeActivity compose = composeNew();
        Spinner spinner = compose.findViewById(R.id.composeTargetSpinner);
        assertEquals("Annual Conference 2025 Discussion", spinner.getAdapter().getItem(0).toString());
        assertEquals("Board of Directors Discussion", spinner.getAdapter().getItem(1).toString());
        // Index 1 is the second community listed in the spinner, so the post goes there.
        spinner.setSelection(1);
        send(compose, "Agenda for the May meeting", "Please send agenda items by Friday.");
        // Reopening the list from the drawer makes it load again, which picks up the thread just
        // created.
        Flows.openDrawerItem(main, "all-discussions");
        ListView list = main.findViewById(R.id.listMessagesListView);
        Driver.waitUntil("the new thread", () -> Driver.rows(list).size() > 1);
        assertTrue(Driver.rows(list).get(1).startsWith("Agenda for the May meeting | Board of Directors | 0 replies | Ada Lindqvist"));
    }

    /** No message, then no subject, each gives its error and nothing is sent. */
    @Test
    public void composeNeedsMessageAndSubject() {
        threads();
        DiscussionMessageComposeActivity compose = composeNew();
        Driver.tapMenu(compose, R.id.send);
        // With both fields empty the message error wins, so the message is checked before the
        // subject.
        assertEquals(compose.getString(R.string.ErrorEnterAMessage), ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.composeText)).setText("Body only");
        Driver.tapMenu(compose, R.id.send);
        assertEquals(compose.getString(R.string.ErrorEnterASubject), ShadowToast.getTextOfLatestToast());
        // A refused send leaves the compose screen open.
        assertFalse(compose.isFinishing());
    }

    /** The reply button on a post sends a reply to the whole discussion; the thread then holds it. */
    @Test
    public void replyToDiscussion() {
        Activity post = openPost(openThread(BUDGET), "Agreed, I will send a revised draft on Monday.");
        Driver.click(post.findViewById(R.id.fabReplyAll));
        Activity compose = Driver.follow();
        assertTrue(Driver.texts(compose).containsAll(Arrays.asList("Replying to", "Board of Directors Discussion", "RE:" + BUDGET)));
        // Opens the post being answered in its own web view screen; follow() runs inline because
        // only its text is checked.
        Driver.click(compose.findViewById(R.id.originalPostButton));
        assertTrue(webText(Driver.follow().getWindow().getDecorView(), R.id.webview).contains("Agreed, I will send a revised draft on Monday."));
        // A null subject keeps the "RE:" subject the reply screen filled in.
        send(compose, null, "Monday works for me.");
        ListView posts = openThread(BUDGET).findViewById(R.id.threadListView);
        // The thread now has 5 replies; the last 2 are shown, so 3 are hidden.
        assertEquals("Show 3 previous replies", Driver.rows(posts).get(1));
        // Rows are first post, show-more, the older shown reply, then the new reply at index 3.
        assertTrue(Driver.rows(posts).get(3).startsWith("Ada Lindqvist | "));
        assertTrue(Driver.rows(posts).get(3).endsWith(" | Monday works for me."));
    }

    /** The private reply goes to the post's author (Ada's sent messages), not into the thread. */
    @Test
    public void replyPrivatelyToAuthor() {
        Activity post = openPost(openThread(BUDGET), "Agreed, I will send a revised draft on Monday.");
        Driver.click(post.findViewById(R.id.fabReplySender));
        Activity compose = Driver.follow();
        assertTrue(Driver.texts(compose).containsAll(Arrays.asList("Replying to", "Ben Okafor", "RE:" + BUDGET)));
        send(compose, null, "Can we talk about travel costs tomorrow?");
        // Still 2 hidden replies, so the thread still has 4 replies: the private reply did not go
        // into it.
        assertEquals("Show 2 previous replies", Driver.rows((ListView) openThread(BUDGET).findViewById(R.id.threadListView)).get(1));
        Flows.openDrawerItem(main, "inbox");
        Driver.tapMenu(main, R.id.sent);
        ListView sent = main.findViewById(R.id.inboxMessagesListView);
        // The sent list holds other rows too, so the check searches the whole list as one string.
        Driver.waitUntil("the sent reply", () -> Driver.rows(sent).toString().contains("RE:" + BUDGET));
    }

    /** "Mention" looks members up from the third letter; the choice is sent as the member's mention markup. */
    @Test
    public void mentionMember() {
        threads();
        DiscussionMessageComposeActivity compose = composeNew();
        Driver.click(compose.findViewById(R.id.mentionLookupButton));
        MentionLookupActivity lookup = (MentionLookupActivity) Driver.follow();
        EditText search = lookup.findViewById(R.id.searchText);
        ListView found = lookup.findViewById(R.id.mentionSearchResultsListView);
        search.setText("Ok");
        // After two letters, quiet() lets any lookup that had started deliver its results, so an
        // empty list proves no lookup ran.
        quiet();
        assertTrue(Driver.rows(found).isEmpty());
        search.setText("Oka");
        Driver.waitUntil("Ben", () -> Driver.rows(found).contains("Ben Okafor | ben.okafor@mail.example"));
        Driver.clickRow((AdapterView<?>) found, "Ben Okafor");
        // Picking a member ends the lookup screen with a result.
        assertTrue(lookup.isFinishing());
        // Robolectric does not pass results between activities, so the lookup's result is handed
        // to the compose screen by hand.
        shadowOf(compose).receiveResult(lookup.getIntent(), shadowOf(lookup).getResultCode(), shadowOf(lookup).getResultIntent());
        EditText body = compose.findViewById(R.id.composeText);
        assertEquals("{@Ben Okafor}", body.getText().toString());
        body.append(", please check the travel budget.");
        // The subject is set and the body is kept as typed, with the mention markup at its start.
        send(compose, "Travel budget", null);
        Flows.openDrawerItem(main, "all-discussions");
        ListView posts = openThread("Travel budget").findViewById(R.id.threadListView);
        // In the thread the markup is shown as "@" followed by the member's name.
        assertTrue(Driver.rows(posts).get(0).endsWith(" | @Ben Okafor, please check the travel budget."));
    }

    /** Forwarding hands the post's subject and text to an email app. */
    @Test
    public void forwardPostByEmail() {
        Activity post = openPost(openThread(BUDGET), "Then we should move them to the conference budget.");
        Driver.click(post.findViewById(R.id.fabForwardAsEmail));
        // The email app is not launched; the test reads the intent the app started.
        Intent email = Driver.nextStarted();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("RE:" + BUDGET, email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("<p>Then we should move them to the conference budget.</p>"));
    }

    /** With no email app the app says so. */
    @Test
    public void forwardWithoutEmailApp() {
        Activity post = openPost(openThread(BUDGET), "Then we should move them to the conference budget.");
        // From here on, Robolectric fails any started intent that no activity handles, so the
        // app's no-app path runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Driver.click(post.findViewById(R.id.fabForwardAsEmail));
        assertEquals(post.getString(R.string.ErrorMissingFeature), ShadowToast.getTextOfLatestToast());
    }

    /** With no app for a link tapped in a post, the app says so. */
    @Test
    public void tappedLinkWithoutAnApp() {
        Activity post = openPost(openThread(BUDGET), "Then we should move them to the conference budget.");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView body = current(post).getView().findViewById(R.id.listMessageDetailBody);
        // Calls the web view client as a tap on this mailto link would.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "mailto:ben.okafor@mail.example");
        assertEquals(post.getString(R.string.ErrorMissingFeature), ShadowToast.getTextOfLatestToast());
    }

    /** Recommend one reply and take back the recommendation of another; a later read shows both. */
    @Test
    public void recommendAndUnrecommend() {
        Activity post = openPost(openThread(VENUE), "Riverside Centre has the larger auditorium and cheaper catering.");
        // The recommend menu item switches between these two titles to show the current state.
        String recommend = post.getString(R.string.MenuItemRecommend), remove = post.getString(R.string.MenuItemUnrecommend);
        assertEquals(recommend, Driver.menuItem(post, R.id.recommend).getTitle());
        // The title flips at once, without waiting for a background task.
        Driver.tapMenu(post, R.id.recommend);
        assertEquals(remove, Driver.menuItem(post, R.id.recommend).getTitle());
        // Page 3 is another reply that is already recommended.
        showPage(post, 3);
        assertEquals(remove, Driver.menuItem(post, R.id.recommend).getTitle());
        Driver.tapMenu(post, R.id.recommend);
        // The unrecommend request runs in the background; reopening before it ends could read the
        // old state.
        quiet();
        // Reopening the thread and post reads both recommendation states again instead of reusing
        // this screen.
        post = openPost(openThread(VENUE), "Riverside Centre has the larger auditorium and cheaper catering.");
        assertEquals(remove, Driver.menuItem(post, R.id.recommend).getTitle());
        showPage(post, 3);
        assertEquals(recommend, Driver.menuItem(post, R.id.recommend).getTitle());
    }

    /** The thread's author marks a reply as the best answer and unmarks it; the thread shows the mark. */
    @Test
    public void markAndUnmarkBestAnswer() {
        Activity post = openPost(openThread(VENUE), "Riverside Centre has the larger auditorium and cheaper catering.");
        assertEquals(post.getString(R.string.MenuItemMarkBestAnswer), Driver.menuItem(post, R.id.toggleBestAnswer).getTitle());
        Driver.tapMenu(post, R.id.toggleBestAnswer);
        // The lambda needs a variable that is effectively final, and post is reassigned below.
        Activity shown = post;
        Driver.waitUntil("the best answer", () -> current(shown).getView().findViewById(R.id.bestAnswer).isShown());
        Activity thread = openThread(VENUE);
        ListView posts = thread.findViewById(R.id.threadListView);
        assertEquals(View.VISIBLE, Driver.row(posts, "Carla Moreno").findViewById(R.id.iconBestAnswer).getVisibility());
        // The row is found by its author's name, the same row whose icon was just checked.
        post = openPost(thread, "Carla Moreno");
        assertEquals(post.getString(R.string.MenuItemRemoveBestAnswer), Driver.menuItem(post, R.id.toggleBestAnswer).getTitle());
        Driver.tapMenu(post, R.id.toggleBestAnswer);
        // Lets the unmark request finish before the thread is read again.
        quiet();
        posts = openThread(VENUE).findViewById(R.id.threadListView);
        assertEquals(View.GONE, Driver.row(posts, "Carla Moreno").findViewById(R.id.iconBestAnswer).getVisibility());
    }

    /** No best answer on the first post, nor in another member's thread. */
    @Test
    public void bestAnswerOnlyForRepliesInOwnThread() {
        // The first post of the user's own thread offers no best-answer item.
        Activity post = openPost(openThread(VENUE), "We have offers from the Harbour Hall and the Riverside Centre. Which venue do you prefer?");
        assertFalse(Driver.menuItem(post, R.id.toggleBestAnswer).isVisible());
        // In a thread started by another member, even a reply offers none.
        post = openPost(openThread(BUDGET), "Then we should move them to the conference budget.");
        assertFalse(Driver.menuItem(post, R.id.toggleBestAnswer).isVisible());
    }

    /**
     * While the server holds back its replies, each screen is left and returned to before its
     * first load can answer. Once the server answers, the threads and the thread's posts must
     * still appear, with no loading dialog left behind.
     */
    @Test
    public void threadsAndAThreadLeftDuringTheirFirstLoadLoadOnReturn() {
        threads();
        Host.whileServerWaits(() -> {
            Flows.openDrawerItem(main, "all-discussions");
            Driver.returnTo(main, null, 0, null);
        });
        ListView list = main.findViewById(R.id.listMessagesListView);
        Driver.waitUntil("the threads", () -> list.getAdapter() != null && Driver.rows(list).toString().contains(BUDGET));
        // A leftover LoadingDialog fragment would mean the interrupted load never dismissed it.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));

        // A one-element array lets the lambda hand the opened activity back out to this method.
        AppCompatActivity[] thread = new AppCompatActivity[1];
        Host.whileServerWaits(() -> {
            Driver.clickRow((AdapterView<?>) list, BUDGET);
            thread[0] = (AppCompatActivity) Driver.follow();
            Driver.returnTo(thread[0], null, 0, null);
        });
        ListView posts = thread[0].findViewById(R.id.threadListView);
        Driver.waitUntil("the posts", () -> posts.getAdapter() != null && Driver.rows(posts).contains("Show 2 previous replies"));
        assertNull(thread[0].getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
    }

    @Test
    public void loadMoreWithSearchTextTypedButNotSubmittedLoadsMoreThreads() {
        ListView list = threads();
        MenuItem search = Driver.menuItem(main, R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("auditorium", false);
        Driver.clickRow((AdapterView<?>) list, "Load more");
        // Same 33 rows as in the browse test: the unsubmitted query has no effect on "Load more".
        Driver.waitUntil("the older threads", () -> Driver.rows(list).size() == 33);
        assertTrue(Driver.rows(list).get(32).startsWith("Welcome to the conference planning group | Annual Conference 2025"));
    }

    /**
     * Signs in and waits for more than one row, that is, row 0 plus at least one thread.
     */
    private ListView threads() {
        main = Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
        ListView list = main.findViewById(R.id.listMessagesListView);
        Driver.waitUntil("the threads", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return list;
    }

    private Activity openThread(String subject) {
        // Lets tests that begin with a thread skip the explicit sign-in.
        if (main == null) threads();
        Driver.clickRow((AdapterView<?>) main.findViewById(R.id.listMessagesListView), subject);
        Activity thread = Driver.follow();
        ListView posts = thread.findViewById(R.id.threadListView);
        // The thread screen loads its posts after it starts, so it is returned only once at least
        // one row exists.
        Driver.waitUntil("the posts", () -> posts.getAdapter() != null && posts.getAdapter().getCount() > 0);
        return thread;
    }

    private Activity openPost(Activity thread, String text) {
        Driver.clickRow((AdapterView<?>) thread.findViewById(R.id.threadListView), text);
        Activity post = Driver.follow();
        // Lays out the pager so that it builds its page fragments; idling then runs their pending
        // work.
        Driver.layout(post.findViewById(R.id.pager));
        Driver.idle();
        return post;
    }

    private static void showPage(Activity post, int index) {
        ((ViewPager) post.findViewById(R.id.pager)).setCurrentItem(index);
        // Idling lets the new page's fragment and menu update before the test checks them.
        Driver.idle();
    }

    private static Fragment current(Activity post) {
        ViewPager pager = post.findViewById(R.id.pager);
        // For a position that is already built, FragmentStatePagerAdapter.instantiateItem returns
        // the existing fragment, so this reads the page on screen rather than making a new one.
        return (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
    }

    private static List<String> page(Activity post) {
        // Collects the texts of the current page's views.
        return Driver.texts(current(post).getView());
    }

    /** The HTML a web view of the screen shows. */
    private static String webText(View screen, int id) {
        // Reads only data passed through loadDataWithBaseURL; a page loaded by URL would not show
        // up here.
        return shadowOf((WebView) screen.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    private DiscussionMessageComposeActivity composeNew() {
        View fab = main.findViewById(R.id.fabCompose);
        // The compose button appears only after the list screen is ready.
        Driver.waitUntil("the compose button", fab::isShown);
        Driver.click(fab);
        return (DiscussionMessageComposeActivity) Driver.follow();
    }

    /** Types the fields given (null: as they are), taps Send and confirms. */
    private static void send(Activity compose, String subject, String body) {
        if (subject != null) ((EditText) compose.findViewById(R.id.composeSubject)).setText(subject);
        if (body != null) ((EditText) compose.findViewById(R.id.composeText)).setText(body);
        Driver.tapMenu(compose, R.id.send);
        // Send asks for confirmation; the positive button sends.
        Driver.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The compose screen finishes once the post has gone out, so this is the wait for the
        // send.
        Driver.waitUntil("the post to be sent", compose::isFinishing);
    }

    /** Waits until the app's background tasks have finished and handed back their results. */
    private void quiet() {
        // Polling comes first because tasks run off the main thread; the idle afterwards lets
        // results posted to the main looper be applied.
        Driver.waitUntil("the background tasks", () -> running.get() == 0);
        Driver.idle();
    }
}
