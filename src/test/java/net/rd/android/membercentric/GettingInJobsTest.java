package net.rd.android.membercentric;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.activity.ConductActivity;
import net.rd.android.membercentric.activity.LoginActivity;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.activity.OrgAddActivity;
import net.rd.android.membercentric.activity.OrgSearchActivity;
import net.rd.android.membercentric.activity.WidgetOnboardingActivity;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.host.Driver;
import net.rd.android.membercentric.host.Flows;
import net.rd.android.membercentric.host.Host;
import net.rd.android.membercentric.util.InstallReferrerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Getting in and managing organizations. */
@RunWith(RobolectricTestRunner.class)
public class GettingInJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    // The app icon reopens the organization the member last viewed.
    @Test
    public void launchReopensLastViewedOrganization() {
        Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
        Activity screen = launch(null);
        assertEquals(MainActivity.class, screen.getClass());
        assertTrue(drawer((MainActivity) screen).contains("Member Portal")); // DRI's own link
    }

    // A launcher shortcut or a join link names the organization; an unknown one falls back to search.
    @Test
    public void launchLinksOpenTheirOrganization() {
        Intent shortcut = new Intent(Intent.ACTION_MAIN).putExtra("TenantCode", "ncs");
        assertLoginFor("NCS", launch(shortcut));
        Intent join = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dri.connectedcommunity.org/join/dri"));
        assertLoginFor("DRI", launch(join));
        Intent unknown = new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.connectedcommunity.org/join/nope"));
        assertEquals(OrgSearchActivity.class, launch(unknown).getClass());
    }

    // The store's install referrer (utm_content=tc_CODE) leads to that organization's login,
    // both at the next start and while the search screen is open.
    @Test
    public void installReferrerOpensReferredOrganization() {
        referInstall("utm_source=store&utm_content=tc_ncs");
        assertLoginFor("NCS", launch(null));

        Activity search = launch(new Intent().putExtra("TenantCode", "nope"));
        assertEquals(OrgSearchActivity.class, search.getClass());
        Driver.closeFinished();
        referInstall("utm_source=store%26utm_content%3Dtc_dri");
        assertLoginFor("DRI", Driver.follow());
    }

    // A referrer whose encoded separators sit beside a bare percent sign names no organization;
    // the first launch and the search screen go on as without one.
    @Test
    public void undecodableInstallReferrerLeavesOrganizationSearchOpen() {
        referInstall("utm_source=store%26utm_campaign=50%off");
        Activity search = launch(null);
        assertEquals(OrgSearchActivity.class, search.getClass());
        referInstall("utm_source=store%26utm_campaign=50%off");
        assertFalse(search.isFinishing());
        assertFalse(Driver.hasStarted());
    }

    // Searching lists the matching organizations; an empty search does nothing; Back leaves search mode.
    @Test
    public void findOrganization() {
        Activity search = launch(null);
        EditText field = search.findViewById(R.id.search);
        RecyclerView results = search.findViewById(R.id.results);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.GONE, results.getVisibility());
        field.setText("Northern"); // as the name is written: matching ignores case
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("Northern Coast Society"), rowNames(results));
        field.setText("Design Research");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("Design Research Institute"), rowNames(results));
        search.onBackPressed();
        assertFalse(search.isFinishing());
        assertEquals(View.VISIBLE, search.findViewById(R.id.welcomeTitle).getVisibility());
        assertEquals("", field.getText().toString());
    }

    // Empty fields and a wrong password are refused with the app's messages; the right one gets in.
    @Test
    public void logInChecksCredentials() {
        LoginActivity login = Flows.findOrganization("design", "Design Research Institute");
        Flows.typeCredentials(login, "ada", "");
        assertEquals(app.getString(R.string.LoginMessageEmptyField), ShadowToast.getTextOfLatestToast());
        Flows.typeCredentials(login, "ada", "wrong");
        Driver.waitUntil("the login error", () -> ShadowToast.showedToast(app.getString(R.string.LoginMessageInvalidCredentials)));
        assertFalse(Driver.hasStarted());
        Flows.typeCredentials(login, "ada", "ada-pass-1");
        assertEquals(WidgetOnboardingActivity.class, Driver.follow().getClass());
    }

    // "Forgot password" opens the organization's recovery page in the browser.
    @Test
    public void forgotPasswordOpensRecoveryPage() {
        LoginActivity login = Flows.findOrganization("coast", "Northern Coast Society");
        Driver.click(login.findViewById(R.id.forgotPassword));
        Intent browser = Driver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://members.ncs.example/recover", browser.getDataString());
    }

    // A member who has not agreed reads and accepts the code of conduct; the next login skips it.
    @Test
    public void acceptCodeOfConduct() {
        LoginActivity login = Flows.findOrganization("design", "Design Research Institute");
        Flows.typeCredentials(login, "devika", "devika-pass-1");
        Activity conduct = Driver.follow();
        assertEquals(ConductActivity.class, conduct.getClass());
        WebView text = conduct.findViewById(R.id.loginConductText);
        Driver.waitUntil("the code of conduct", () -> shadowOf(text).getLastLoadData() != null
                && shadowOf(text).getLastLoadData().data.contains("DRI Code of Conduct"));
        Driver.click(conduct.findViewById(R.id.loginConductButtonAccept));
        assertEquals(MainActivity.class, Driver.follow().getClass());

        // Signing in again (stored credentials gone, as after a reinstall): no code of conduct.
        PreferencesManager.clearCredentials(app, "dri");
        LoginActivity again = (LoginActivity) launch(null);
        Flows.typeCredentials(again, "devika", "devika-pass-1");
        assertEquals(WidgetOnboardingActivity.class, Driver.follow().getClass());
    }

    // When the server refuses the session, the app asks for the password again and signs in anew.
    @Test
    public void reenterCredentialsWhenSessionRefused() {
        Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
        Host.server().reset(); // the server forgets every session
        MainActivity main = (MainActivity) launch(null);
        AlertDialog prompt = loginPrompt(main);
        ((EditText) prompt.findViewById(R.id.loginDialogUsername)).setText("ada");
        ((EditText) prompt.findViewById(R.id.loginDialogPassword)).setText("wrong");
        Driver.click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        Driver.waitUntil("the failure message", () -> ShadowToast.showedToast(app.getString(R.string.ErrorLoginFailed)));

        main = (MainActivity) launch(null);
        prompt = loginPrompt(main);
        ((EditText) prompt.findViewById(R.id.loginDialogUsername)).setText("ada");
        ((EditText) prompt.findViewById(R.id.loginDialogPassword)).setText("ada-pass-1");
        Driver.click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        Driver.waitUntil("the success message", () -> ShadowToast.showedToast(app.getString(R.string.LoginMessageSuccess)));
    }

    // "Add organization" searches the other organizations and signs in to the chosen one.
    @Test
    public void addAnotherOrganization() {
        MainActivity main = Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
        MainActivity ncs = addOrganization(main);
        assertTrue(drawer(ncs).contains("Design Research Institute") && drawer(ncs).contains("Northern Coast Society"));
    }

    // Switching organizations shows the other organization's data; the selected one does nothing.
    @Test
    public void switchOrganization() {
        MainActivity ncs = addOrganization(Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1"));
        Driver.waitUntil("NCS communities", () -> drawer(ncs).contains("Coastal Chapter"));
        Flows.openDrawerItem(ncs, "Northern Coast Society");
        assertFalse(Driver.hasStarted());
        Flows.openDrawerItem(ncs, "Design Research Institute");
        MainActivity dri = (MainActivity) Driver.follow();
        Driver.waitUntil("DRI communities", () -> drawer(dri).contains("Board of Directors"));
        assertFalse(drawer(dri).contains("Coastal Chapter"));
    }

    // "View site" opens the organization's community site signed in.
    @Test
    public void viewSiteSignedIn() {
        MainActivity main = Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
        Flows.openDrawerItem(main, "view-site");
        Uri site = Driver.nextStarted().getData();
        assertEquals("community.dri.example", site.getHost());
        assertEquals(PreferencesManager.getAuthToken(app, "dri").getToken(), site.getQueryParameter("hlauthtoken"));
    }

    // A custom link opens inside the app, signed in only on the organization's own host.
    @Test
    public void openCustomLink() {
        MainActivity main = Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
        Flows.openDrawerItem(main, "Member Portal");
        WebView page = main.findViewById(R.id.webview);
        Uri portal = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("/portal", portal.getPath());
        assertEquals(PreferencesManager.getAuthToken(app, "dri").getToken(), portal.getQueryParameter("hlauthtoken"));
        Flows.openDrawerItem(main, "Journal Archive");
        assertEquals("https://journal.dri.example", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    // About shows the organization's text, support address and custom links.
    @Test
    public void aboutShowsOrganizationDetails() {
        MainActivity main = Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
        Flows.openDrawerItem(main, "about");
        String html = shadowOf((WebView) main.findViewById(R.id.aboutContent)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("brings the members of the Design Research Institute together"));
        assertTrue(html.contains("support@dri.example"));
        assertTrue(html.contains("Member Portal:</strong> Your membership account"));
    }

    /** The launcher starts the app with the intent; returns the screen it opens. */
    private static Activity launch(Intent intent) {
        Driver.start(intent);
        return Driver.follow();
    }

    private void assertLoginFor(String shortName, Activity screen) {
        assertEquals(LoginActivity.class, screen.getClass());
        assertTrue(Driver.texts(screen).toString(), Driver.texts(screen).contains("Sign in to " + shortName));
    }

    /** The store's broadcast after an install from a referral link. */
    private void referInstall(String referrer) {
        Intent store = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer);
        new InstallReferrerReceiver().onReceive(app, store);
        Driver.idle();
    }

    private static AlertDialog loginPrompt(MainActivity main) {
        Driver.waitUntil("the login prompt", () -> main.getSupportFragmentManager().findFragmentByTag("LoginPromptDialog") != null);
        Driver.idle();
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("LoginPromptDialog")).getDialog();
    }

    /** From the signed-in DRI screen: adds NCS through "Add organization" and signs in there. */
    private static MainActivity addOrganization(MainActivity main) {
        Flows.openDrawerItem(main, "my-org-add");
        Activity add = Driver.follow();
        assertEquals(OrgAddActivity.class, add.getClass());
        EditText field = add.findViewById(R.id.search);
        field.setText("E"); // matches both organizations in any case; the current one is left out
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = add.findViewById(R.id.results);
        assertEquals(List.of("Northern Coast Society"), rowNames(results));
        Driver.click(results.getChildAt(0));
        LoginActivity login = (LoginActivity) Driver.follow();
        assertEquals(View.GONE, login.findViewById(R.id.welcomeText).getVisibility());
        return Flows.logIn(login, "ada", "ada-pass-1");
    }

    /** What the drawer's rows show. */
    private static String drawer(MainActivity main) {
        return Driver.rows((ListView) main.findViewById(R.id.nav_menu)).toString();
    }

    private static List<String> rowNames(RecyclerView results) {
        results.measure(0, 0);
        results.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < results.getChildCount(); i++) {
            names.add(((TextView) results.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }
}
