/*
 * Robolectric tests that sign a member of the design tenant in and drive the people, profile, QR
 * code and inbox screens, checking rows, toasts, dialogs and started intents. Helpers open a
 * screen from the drawer and wait until its ListView holds more than one item. subjects reads
 * inbox rows straight from the adapter, and sentContactRequests uses it to show what was sent.
 * Several tests pause and resume a screen inside Host.whileServerWaits to check that work left in
 * flight still completes without a lingering LoadingDialog. openQrCode and scan stand in for the
 * camera and the barcode scanner by making a SCAN intent resolvable and handing back a result
 * intent.
 */
package net.rd.android.membercentric;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.host.Driver;
import net.rd.android.membercentric.host.Flows;
import net.rd.android.membercentric.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts, directory, profiles, QR codes, contact requests and the inbox. */
@RunWith(RobolectricTestRunner.class)
public class PeopleInboxJobsTest {

    /**
     * The text that ben's own QR code must decode to; scanning it while signed in as ben is
     * refused as scanning oneself.
     */
    private static final String BEN = "6bde60e7-0669-4feb-ad33-1dc816e07572";
    /**
     * The text scanned to reach Devika Rao, either on its own or as the last segment of a profile
     * URL.
     */
    private static final String DEVIKA = "75c352bd-637a-47b3-89d5-a7a372aa0a75";

    @Test
    public void browsesContactsAndSearchesTheDirectory() {
        MainActivity main = people(signIn("ada"));
        ListView list = main.findViewById(R.id.peopleListView);
        // The contacts list holds two people and a company but not Devika Rao, who is only found
        // by the directory search below.
        assertTrue(Driver.rows(list).containsAll(asList("Ben Okafor", "Carla Moreno", "Harbor Supply Co.")));
        assertFalse(Driver.rows(list).contains("Devika Rao"));

        Driver.click(main.findViewById(R.id.peopleButtonDirectory));
        ((SearchView) Driver.menuItem(main, R.id.search).getActionView()).setQuery("rao", true);
        Driver.waitUntil("the directory results", () -> Driver.rows(list).contains("Devika Rao"));
        Driver.clickRow(list, "Devika Rao");
        Activity profile = Driver.follow();
        Driver.waitUntil("Devika's profile", () -> Driver.texts(profile).containsAll(asList("Devika Rao", "Brightline Labs")));
    }

    @Test
    public void clearingAContactFilterThatFoundNobodyShowsTheContactsAgain() {
        MainActivity main = people(signIn("ada"));
        SearchView search = (SearchView) Driver.menuItem(main, R.id.search).getActionView();
        // A query that matches no contact shows PeopleNoResults. Clearing it without submitting
        // (false) must bring the list back and remove that text.
        search.setQuery("nobody", true);
        Driver.waitUntil("no match", () -> Driver.texts(main).contains(main.getString(R.string.PeopleNoResults)));
        search.setQuery("", false);
        Driver.waitUntil("the contacts again", () -> listOf(main).isShown() && !Driver.texts(main).contains(main.getString(R.string.PeopleNoResults)));
    }

    @Test
    public void emptyDirectorySearchAsksForAName() {
        MainActivity main = people(signIn("ada"));
        Driver.click(main.findViewById(R.id.peopleButtonDirectory));
        // A pull-to-refresh on the directory tab with an empty search field must not search; it
        // must show the DirectorySearchFieldEmpty toast instead.
        Driver.pullToRefresh(main.findViewById(R.id.ptr_layout));
        assertEquals(main.getString(R.string.DirectorySearchFieldEmpty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedContactsAreShownAfterARestartWithoutTheServer() {
        MainActivity main = people(signIn("ada"));
        // The current value is kept so the finally block can restore it for the tests that follow.
        String server = System.getProperty("membercentric.server");
        try {
            // With the network cache cleared and the server property repointed, reopening people
            // is expected to show contacts stored earlier.
            NetworkManager.getInstance().clearAllCachedData();
            System.setProperty("membercentric.server", "http://127.0.0.1:9");
            people(main);
            assertTrue(Driver.rows(listOf(main)).containsAll(asList("Ben Okafor", "Carla Moreno", "Harbor Supply Co.")));
        } finally {
            System.setProperty("membercentric.server", server);
        }
    }

    @Test
    public void contactsLoadLeftByPausingStartsAgainOnResume() {
        MainActivity main = signIn("ada");
        // No contacts are saved yet, so the people screen's first load asks the server.
        NetworkManager.getInstance().clearAllCachedData();
        // Clears the saved contacts under the prefix dri_v2_, so nothing stored can satisfy the
        // wait below.
        PreferencesManager.clearContactList(main, "dri_v2_");
        // The drawer item is opened and main is paused and resumed while the server holds back its
        // answer. Afterwards the contacts must load and no LoadingDialog may remain.
        Host.whileServerWaits(() -> {
            Flows.openDrawerItem(main, "people");
            Driver.returnTo(main, null, 0, null);
        });
        Driver.waitUntil("the contacts", () -> Driver.rows(listOf(main)).contains("Ben Okafor"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
    }

    @Test
    public void viewsAProfileMessagesAndRemovesTheContact() {
        MainActivity main = people(signIn("ada"));
        Driver.clickRow((ListView) main.findViewById(R.id.peopleListView), "Ben Okafor");
        Activity profile = Driver.follow();
        // Ben's profile is ready once its texts include his name, his company and the Member
        // label.
        Driver.waitUntil("Ben's profile", () -> Driver.texts(profile).containsAll(asList("Ben Okafor", "Okafor & Partners", "Member")));

        // Send message opens compose addressed to ben; the profile stays open underneath and is
        // used for the next steps.
        Driver.click(profile.findViewById(R.id.userProfileSendMessage));
        Activity compose = Driver.follow();
        assertTrue(Driver.texts(compose).containsAll(asList(compose.getString(R.string.ComposeSendingAMessageTo), "Ben Okafor")));

        // Removing the contact asks for confirmation and toasts once done. The same profile can
        // then send ben a new contact request.
        Driver.click(profile.findViewById(R.id.userProfileRemoveContact));
        Driver.answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitForToast(profile.getString(R.string.ProfileToastContactRemoved));
        Driver.click(profile.findViewById(R.id.userProfileSendContactRequest));
        waitForToast(profile.getString(R.string.QRCodeToastRequestSent));
        // The reloaded contacts no longer include ben, and the sent contact requests list exactly
        // one request, the one to him.
        assertFalse(Driver.rows(listOf(people(main))).contains("Ben Okafor"));
        assertEquals(asList("Contact request to Ben Okafor"), sentContactRequests(main));
    }

    @Test
    public void showsMyOwnProfileWithoutActions() {
        MainActivity main = signIn("ada");
        Flows.openDrawerItem(main, "user-profile");
        Driver.waitUntil("my profile", () -> Driver.texts(main).containsAll(asList("Ada Lindqvist", "Lindqvist Studio")));
        // On the member's own profile the actions block is GONE, so it takes up no space.
        assertEquals(View.GONE, main.findViewById(R.id.userProfileActions).getVisibility());
    }

    @Test
    public void showsMyCodeAndScansAMembersCodeToSendAContactRequest() throws Exception {
        MainActivity main = people(signIn("ben"));
        Activity qr = openQrCode(main);
        // The QR bitmap is read back from the ImageView and decoded with zxing; the decoded text
        // must equal BEN.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.myQrCode)).getDrawable()).getBitmap();
        // One ARGB int per pixel with a row stride equal to the width; a 200 by 200 code, for
        // example, gives 40,000 ints for RGBLuminanceSource.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals(BEN, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());

        // Scanning DEVIKA sends a request, and the help text is expected with its [Name]
        // placeholder replaced by her name.
        scan(qr, DEVIKA);
        Driver.waitUntil("the request", () -> Driver.texts(qr).contains(qr.getString(R.string.QRCodeRequestSentHelpText).replace("[Name]", "Devika Rao")));
        assertEquals(asList("Contact request to Devika Rao"), sentContactRequests(main));
    }

    @Test
    public void scanningAProfileLinkWithAHyphenatedHostSendsAContactRequest() {
        Activity qr = openQrCode(people(signIn("ben")));
        // The URL's host contains a hyphen, and the request must still reach the person whose text
        // ends the path.
        scan(qr, "https://design-research.example/people/" + DEVIKA);
        Driver.waitUntil("the request", () -> Driver.texts(qr).contains(qr.getString(R.string.QRCodeRequestSentHelpText).replace("[Name]", "Devika Rao")));
    }

    @Test
    public void scanningMyOwnCodeIsRefused() {
        Activity qr = openQrCode(people(signIn("ben")));
        scan(qr, BEN);
        // Scanning one's own code only shows the QRCodeIsSelfMessage toast.
        assertEquals(qr.getString(R.string.QRCodeIsSelfMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptsAContactRequest() {
        MainActivity main = signIn("ada");
        ListView list = inbox(main);
        // On the friend requests tab, confirming the request must toast, finish the detail and add
        // Devika Rao to the contacts.
        Driver.click(main.findViewById(R.id.inboxButtonFriendRequests));
        Driver.waitUntil("the request", () -> subjects(list).contains("Contact request from Devika Rao"));
        Driver.clickRow(list, "Contact request from Devika Rao");
        Activity detail = Driver.follow();
        Driver.click(detail.findViewById(R.id.inboxMessageDetailButtonConfirm));
        waitForToast(detail.getString(R.string.InboxDetailFriendRequestConfirmed));
        assertTrue(detail.isFinishing());
        assertTrue(Driver.rows(listOf(people(main))).contains("Devika Rao"));
    }

    @Test
    public void browsesReceivedAndSentItems() {
        MainActivity main = signIn("ada");
        ListView list = inbox(main);
        // The received list shows three subjects in this order. Each tab or sent switch replaces
        // the contents of the same ListView, so background work is drained before subjects reads
        // it.
        assertEquals(asList("Workshop agenda", "Reading group next week", "Your sample order has shipped"), subjects(list));
        Driver.click(main.findViewById(R.id.inboxButtonFriendRequests));
        Driver.waitForBackgroundWork();
        assertEquals(asList("Contact request from Devika Rao"), subjects(list));
        Driver.click(main.findViewById(R.id.inboxButtonMessages));
        Driver.waitForBackgroundWork();
        Driver.tapMenu(main, R.id.sent);
        Driver.waitForBackgroundWork();
        assertEquals(asList("Studio visit"), subjects(list));
        // Sent rows name the recipient, here ben.
        assertTrue(Driver.texts(Driver.row(list, "Studio visit")).contains("Ben Okafor"));
    }

    @Test
    public void switchingToSentItemsNeedsAConnection() {
        MainActivity main = signIn("ada");
        inbox(main);
        // With no active network, switching to sent items must toast ErrorNoConnection and leave
        // the menu item titled for viewing sent, showing the mode did not change.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Driver.tapMenu(main, R.id.sent);
        assertEquals(main.getString(R.string.ErrorNoConnection), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.MenuItemViewSent), Driver.menuItem(main, R.id.sent).getTitle().toString());
    }

    @Test
    public void markingAMessageReadAfterReturningToTheInboxClearsItsUnreadMark() {
        MainActivity main = signIn("ada");
        ListView list = inbox(main);
        // Main is paused and resumed before the long-press, so marking read acts on a resumed
        // inbox. The unread mark must then become INVISIBLE, not GONE.
        Driver.returnTo(main, null, 0, null);
        Driver.waitForBackgroundWork();
        Driver.longPressRow(list, "Workshop agenda");
        Driver.clickText(main, "Mark as read");
        assertEquals(View.INVISIBLE, Driver.row(list, "Workshop agenda").findViewById(R.id.inboxMessageItemUnread).getVisibility());
    }

    @Test
    public void readsAMessageAndTheUnreadCountDrops() {
        MainActivity main = signIn("ada");
        ListView nav = main.findViewById(R.id.nav_menu);
        ListView list = inbox(main);
        // Nav rows read "label | count": two unread messages give "Inbox | 2", and reading one
        // must lower it to 1 after main resumes.
        assertTrue(Driver.rows(nav).contains("Inbox | 2"));
        Driver.clickRow(list, "Workshop agenda");
        Activity detail = Driver.follow();
        Driver.waitUntil("the message", () -> Driver.texts(detail).containsAll(asList("Ben Okafor", "Workshop agenda")));
        Driver.returnTo(main, null, 0, null);
        Driver.waitForBackgroundWork();
        assertTrue(Driver.rows(nav).contains("Inbox | 1"));
        // The inbox is reopened so its rows are rebuilt: the message that was read loses its
        // unread mark while another keeps it.
        ListView again = inbox(main);
        assertEquals(View.INVISIBLE, Driver.row(again, "Workshop agenda").findViewById(R.id.inboxMessageItemUnread).getVisibility());
        assertEquals(View.VISIBLE, Driver.row(again, "Reading group next week").findViewById(R.id.inboxMessageItemUnread).getVisibility());
    }

    @Test
    public void sendsAMessageToAMemberPickedFromContacts() {
        MainActivity main = signIn("ada");
        inbox(main);
        Driver.click(main.findViewById(R.id.fabCompose));
        Activity compose = Driver.follow();
        Driver.click(compose.findViewById(R.id.composeChooseRecipient));
        // The pick intent is kept so that the picker's result code and data can be handed back
        // against the same request, as an activity result.
        Intent pick = Driver.nextStarted();
        Activity picker = Driver.open(pick);
        Driver.clickRow((ListView) picker.findViewById(R.id.peopleListView), "Carla Moreno");
        // Choosing a contact must finish the picker straight away.
        assertTrue(picker.isFinishing());
        Driver.returnTo(compose, pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(Driver.texts(compose).contains("Carla Moreno"));

        ((EditText) compose.findViewById(R.id.composeSubject)).setText("Chapter for Tuesday");
        ((EditText) compose.findViewById(R.id.composeText)).setText("Which chapter do we read first?");
        // Send asks for confirmation; after the sent toast, the message must appear in the sent
        // view.
        Driver.tapMenu(compose, R.id.send);
        Driver.answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitForToast(compose.getString(R.string.ComposeMessageToastSent));
        ListView list = inbox(main);
        Driver.tapMenu(main, R.id.sent);
        Driver.waitUntil("the sent message", () -> subjects(list).contains("Chapter for Tuesday"));
    }

    @Test
    public void aDirectorySearchLeftByPausingTheRecipientPickerShowsItsResultsOnReturn() {
        Activity picker = openRecipientPicker(signIn("ada"));
        ListView list = picker.findViewById(R.id.peopleListView);
        Driver.click(picker.findViewById(R.id.peopleButtonDirectory));
        SearchView search = (SearchView) Driver.menuItem(picker, R.id.search).getActionView();
        // The directory search is submitted, Driver.idle lets it start, and the picker is paused
        // and resumed while the server holds back its answer. Afterwards the results must show and
        // no LoadingDialog may remain.
        Host.whileServerWaits(() -> {
            search.setQuery("rao", true);
            Driver.idle();
            Driver.returnTo(picker, null, 0, null);
        });
        Driver.waitUntil("the directory results", () -> list.isShown() && Driver.rows(list).contains("Devika Rao"));
        assertFalse(loadingDialogShown(picker));
    }

    @Test
    public void clearingAContactFilterAfterVisitingTheDirectoryShowsAllContactsInTheRecipientPicker() {
        Activity picker = openRecipientPicker(signIn("ada"));
        ListView list = picker.findViewById(R.id.peopleListView);
        // Snapshot of the full contact rows, compared at the end once the filter and the directory
        // visit have been undone.
        List<String> contacts = Driver.rows(list);
        MenuItem searchItem = Driver.menuItem(picker, R.id.search);
        searchItem.expandActionView();
        SearchView search = (SearchView) searchItem.getActionView();
        search.setQuery("carla", true);
        Driver.waitUntil("the filtered contacts", () -> Driver.rows(list).equals(asList("Carla Moreno")));
        Driver.click(picker.findViewById(R.id.peopleButtonDirectory));
        Driver.waitForBackgroundWork();
        Driver.click(picker.findViewById(R.id.peopleButtonContacts));
        // Clearing the query after switching back to Contacts must restore exactly the snapshot,
        // in the same order.
        search.setQuery("", false);
        Driver.waitUntil("all contacts again", () -> Driver.rows(list).equals(contacts));
    }

    @Test
    public void aNewMessageNeedsARecipient() {
        MainActivity main = signIn("ada");
        inbox(main);
        Driver.click(main.findViewById(R.id.fabCompose));
        Activity compose = Driver.follow();
        ((EditText) compose.findViewById(R.id.composeSubject)).setText("Hello");
        ((EditText) compose.findViewById(R.id.composeText)).setText("Anyone there?");
        Driver.tapMenu(compose, R.id.send);
        // No recipient was chosen, so send stops at the ErrorChooseARecipient toast.
        assertEquals(compose.getString(R.string.ErrorChooseARecipient), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repliesToAMessage() {
        MainActivity main = signIn("ada");
        Activity detail = openMessage(main, inbox(main), "Workshop agenda");
        Driver.click(detail.findViewById(R.id.fabReply));
        Activity compose = Driver.follow();
        // A reply comes prefilled with ben as the recipient and the subject prefixed with "RE: ".
        assertTrue(Driver.texts(compose).containsAll(asList(compose.getString(R.string.ComposeReplyingTo), "Ben Okafor", "RE: Workshop agenda")));
        Driver.tapMenu(compose, R.id.send);
        Driver.answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitForToast(compose.getString(R.string.ComposeMessageToastSent));
        ListView list = inbox(main);
        Driver.tapMenu(main, R.id.sent);
        Driver.waitUntil("the reply", () -> subjects(list).contains("RE: Workshop agenda"));
    }

    @Test
    public void repliesToTheMemberWhoSentAnInvitation() {
        MainActivity main = signIn("ada");
        ListView list = inbox(main);
        // The invitations tab is found by row text; replying to an invitation addresses its
        // sender, ben, and the reply appears under sent with his name.
        Driver.click(main.findViewById(R.id.inboxButtonCommunityInvitations));
        Driver.waitUntil("the invitations", () -> Driver.rows(list).toString().contains("Research Archive"));
        Driver.clickRow(list, "Your papers would fit the Research Archive well.");
        Activity detail = Driver.follow();
        Driver.click(detail.findViewById(R.id.fabReply));
        Activity compose = Driver.follow();
        assertTrue(Driver.texts(compose).containsAll(asList(compose.getString(R.string.ComposeSendingAMessageTo), "Ben Okafor")));
        ((EditText) compose.findViewById(R.id.composeSubject)).setText("Research Archive");
        Driver.tapMenu(compose, R.id.send);
        Driver.answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitForToast(compose.getString(R.string.ComposeMessageToastSent));
        ListView sent = inbox(main);
        Driver.tapMenu(main, R.id.sent);
        Driver.waitUntil("the reply", () -> subjects(sent).contains("Research Archive"));
        assertTrue(Driver.texts(Driver.row(sent, "Research Archive")).contains("Ben Okafor"));
    }

    @Test
    public void myOwnMessageCannotBeRepliedTo() {
        MainActivity main = signIn("ada");
        ListView list = inbox(main);
        Driver.tapMenu(main, R.id.sent);
        Driver.waitUntil("the sent messages", () -> subjects(list).contains("Studio visit"));
        // The message is opened from the sent view; reply is refused with a toast and no activity
        // is started.
        Activity detail = openMessage(main, list, "Studio visit");
        Driver.click(detail.findViewById(R.id.fabReply));
        assertEquals(detail.getString(R.string.ErrorCannotReplyToOwnMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(Driver.hasStarted());
    }

    @Test
    public void aReplyLeftWhileSendingIsStillReportedSent() {
        MainActivity main = signIn("ada");
        Activity detail = openMessage(main, inbox(main), "Workshop agenda");
        Driver.click(detail.findViewById(R.id.fabReply));
        Activity compose = Driver.follow();
        // Pending background work is drained first, so the pool's active count polled below
        // reflects the send.
        Driver.waitForBackgroundWork();
        Driver.tapMenu(compose, R.id.send);
        // The send is expected to run on AsyncTask's shared pool. Waiting for an active thread
        // proves the send started before compose is paused and resumed.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Host.whileServerWaits(() -> {
            Driver.answerDialog(DialogInterface.BUTTON_POSITIVE);
            Driver.waitUntil("the send to be under way", () -> pool.getActiveCount() > 0);
            Driver.returnTo(compose, null, 0, null);
        });
        // Once the server answers, compose must still toast success, finish and leave no
        // LoadingDialog.
        waitForToast(compose.getString(R.string.ComposeMessageToastSent));
        assertTrue(compose.isFinishing());
        assertFalse(loadingDialogShown(compose));
    }

    @Test
    public void forwardsAMessageAsAMessageOrByEmail() {
        MainActivity main = signIn("ada");
        Activity detail = openMessage(main, inbox(main), "Reading group next week");
        // Forwarding by email starts a SEND intent with an "FW: " subject and the original body in
        // its text.
        Driver.click(detail.findViewById(R.id.fabForwardAsEmail));
        Intent email = Driver.nextStarted();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("FW: Reading group next week", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Bring the chapter on field studies."));

        // Forwarding as a message opens compose prefilled with the same subject and body, and the
        // recipient chooser stays visible.
        Driver.click(detail.findViewById(R.id.fabFowardAsDirectMessage));
        Activity compose = Driver.follow();
        assertEquals("FW: Reading group next week", ((EditText) compose.findViewById(R.id.composeSubject)).getText().toString());
        assertTrue(((EditText) compose.findViewById(R.id.composeText)).getText().toString().contains("Bring the chapter on field studies."));
        assertEquals(View.VISIBLE, compose.findViewById(R.id.composeChooseRecipient).getVisibility());
    }

    @Test
    public void deletesOneMessageAfterConfirmingAndSeveralBySelecting() {
        MainActivity main = signIn("ada");
        ListView list = inbox(main);
        Activity detail = openMessage(main, list, "Your sample order has shipped");
        Driver.click(detail.findViewById(R.id.fabDelete));
        // The confirmation message is read from the dialog's shadow before the dialog is answered.
        assertEquals(detail.getString(R.string.DialogMessageDeleteMessageConfirmation), shadowOf(Driver.dialog()).getMessage().toString());
        Driver.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Driver.waitUntil("the delete", detail::isFinishing);
        Driver.returnTo(main, null, 0, null);
        Driver.waitUntil("the refreshed inbox", () -> subjects(list).equals(asList("Workshop agenda", "Reading group next week")));

        // The long-press starts selection with the first row, the click adds the second, and
        // Delete removes both, leaving InboxNoItems.
        Driver.longPressRow(list, "Workshop agenda");
        Driver.clickRow(list, "Reading group next week");
        Driver.clickText(main, "Delete");
        Driver.waitUntil("the empty inbox", () -> Driver.texts(main).contains(main.getString(R.string.InboxNoItems)));
    }

    @Test
    public void aDeleteTheServerRefusesClosesItsLoadingDialog() {
        MainActivity main = signIn("ada");
        ListView list = inbox(main);
        Driver.waitForBackgroundWork();
        // Host.server().reset() is called after the inbox has loaded, so the deletes below are
        // refused, as the test name says. Both screens must close their LoadingDialog, and the
        // detail must stay open.
        Host.server().reset();
        Driver.longPressRow(list, "Workshop agenda");
        Driver.clickText(main, "Delete");
        Driver.waitForBackgroundWork();
        assertFalse(loadingDialogShown(main));

        Activity detail = openMessage(main, list, "Your sample order has shipped");
        Driver.waitForBackgroundWork();
        Driver.click(detail.findViewById(R.id.fabDelete));
        Driver.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Driver.waitForBackgroundWork();
        assertFalse(loadingDialogShown(detail));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void marksSeveralMessagesAsRead() {
        MainActivity main = signIn("ada");
        ListView list = inbox(main);
        // Two rows are selected and marked read in one action. After main resumes, the nav row
        // must read plain "Inbox" with no count, and every row's unread mark must be INVISIBLE.
        Driver.longPressRow(list, "Workshop agenda");
        Driver.clickRow(list, "Reading group next week");
        Driver.clickText(main, "Mark as read");
        ListView nav = main.findViewById(R.id.nav_menu);
        Driver.returnTo(main, null, 0, null);
        Driver.waitForBackgroundWork();
        assertTrue(Driver.rows(nav).contains("Inbox"));
        ListView again = inbox(main);
        for (String subject : subjects(again)) {
            assertEquals(View.INVISIBLE, Driver.row(again, subject).findViewById(R.id.inboxMessageItemUnread).getVisibility());
        }
    }

    private static MainActivity signIn(String user) {
        // All users share the design tenant, and each password is the user name plus "-pass-1":
        // ada signs in with "ada-pass-1".
        return Flows.signIn("design", "Design Research Institute", user, user + "-pass-1");
    }

    private static MainActivity people(MainActivity main) {
        Flows.openDrawerItem(main, "people");
        ListView list = main.findViewById(R.id.peopleListView);
        // The wait needs more than one adapter item, so a list holding zero or one item never
        // satisfies it.
        Driver.waitUntil("the contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return main;
    }

    private static ListView listOf(MainActivity peopleScreen) {
        // Plain lookup with no waiting; callers must already have opened the people screen.
        return peopleScreen.findViewById(R.id.peopleListView);
    }

    private static ListView inbox(MainActivity main) {
        Flows.openDrawerItem(main, "inbox");
        ListView list = main.findViewById(R.id.inboxMessagesListView);
        // Uses the same more-than-one-item rule as people, so an inbox holding a single message
        // would not satisfy the wait.
        Driver.waitUntil("the inbox", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return list;
    }

    /** The subjects the inbox list shows, in order. */
    private static List<String> subjects(ListView list) {
        List<String> subjects = new ArrayList<>();
        // The adapter is checked again on each pass, and a null adapter gives an empty list. Views
        // are built with getView instead of taken from the visible children, so rows off screen
        // count too, and items without a title view are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.inboxMessageItemTitle);
            if (title != null) subjects.add(title.getText().toString());
        }
        return subjects;
    }

    /** Inbox → contact requests → sent items: the subjects shown. */
    private static List<String> sentContactRequests(MainActivity main) {
        ListView list = inbox(main);
        // Background work is drained after each switch, so subjects reads the sent contact
        // requests and not the earlier list.
        Driver.click(main.findViewById(R.id.inboxButtonFriendRequests));
        Driver.waitForBackgroundWork();
        Driver.tapMenu(main, R.id.sent);
        Driver.waitForBackgroundWork();
        return subjects(list);
    }

    private static Activity openMessage(MainActivity main, ListView list, String subject) {
        Driver.clickRow(list, subject);
        Activity detail = Driver.follow();
        // The detail counts as shown once its texts include the subject.
        Driver.waitUntil("the message", () -> Driver.texts(detail).contains(subject));
        return detail;
    }

    /** People menu → QR code screen, on a device with a camera and the barcode scanner app. */
    private static Activity openQrCode(MainActivity main) {
        PackageManager packages = main.getPackageManager();
        // The camera feature flag and a ResolveInfo for the SCAN intent with the DEFAULT category
        // make the scanner app resolvable, so the QR screen offers scanning.
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(packages).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        Driver.tapMenu(main, R.id.qrAdd);
        return Driver.follow();
    }

    /** Taps "scan"; the barcode scanner app reads the code and hands its text back. */
    private static void scan(Activity qr, String text) {
        Driver.click(qr.findViewById(R.id.btnScan));
        Intent scan = Driver.nextStarted();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Returns RESULT_OK with SCAN_RESULT and SCAN_RESULT_FORMAT extras to the QR screen
        // against the captured request, as if the code had been read.
        Driver.returnTo(qr, scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    /** Compose → choose recipient: the person picker with its contacts loaded. */
    private static Activity openRecipientPicker(MainActivity main) {
        inbox(main);
        Driver.click(main.findViewById(R.id.fabCompose));
        Activity compose = Driver.follow();
        Driver.click(compose.findViewById(R.id.composeChooseRecipient));
        Activity picker = Driver.follow();
        ListView list = picker.findViewById(R.id.peopleListView);
        // As in people, the picker only counts as loaded once it holds more than one item.
        Driver.waitUntil("the contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return picker;
    }

    private static boolean loadingDialogShown(Activity screen) {
        // Idling first lets pending fragment transactions run, so a dialog that finished work
        // added or removed is reflected in the lookup.
        Driver.idle();
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("LoadingDialog") != null;
    }

    private static void waitForToast(String text) {
        // Only the latest toast is compared, so an earlier matching toast followed by a different
        // one does not satisfy the wait.
        Driver.waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
