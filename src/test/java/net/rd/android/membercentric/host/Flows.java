package net.rd.android.membercentric.host;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.LoginActivity;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.activity.OrgSearchActivity;
import net.rd.android.membercentric.model.MainMenuItem;

import static org.junit.Assert.assertEquals;

/** The steps a user takes through the app's own screens that many jobs begin with. */
public final class Flows {

    private Flows() {
    }

    /** From the app's start: searches for the organization and opens its login screen. */
    public static LoginActivity findOrganization(String searchText, String organizationName) {
        Driver.start(null);
        Activity search = Driver.follow();
        assertEquals(OrgSearchActivity.class, search.getClass());
        EditText field = search.findViewById(R.id.search);
        field.setText(searchText);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = search.findViewById(R.id.results);
        Driver.waitUntil("the search results", () -> {
            results.measure(0, 0);
            results.layout(0, 0, 1080, 1920);
            return results.getChildCount() > 0;
        });
        for (int i = 0; i < results.getChildCount(); i++) {
            TextView name = results.getChildAt(i).findViewById(R.id.name);
            if (organizationName.contentEquals(name.getText())) {
                Driver.click(results.getChildAt(i));
                return (LoginActivity) Driver.follow();
            }
        }
        throw new AssertionError("No search result named " + organizationName);
    }

    /** Types the credentials into the login screen and taps the login button. */
    public static void typeCredentials(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        Driver.click(login.findViewById(R.id.login));
    }

    /**
     * From the app's start to the organization's main screen: search, log in, and pass the
     * screens the app shows after a login (the widget onboarding).
     */
    public static MainActivity signIn(String searchText, String organizationName, String username, String password) {
        return logIn(findOrganization(searchText, organizationName), username, password);
    }

    /** Logs in on the open login screen and passes the screens that follow a login (the widget onboarding). */
    public static MainActivity logIn(LoginActivity login, String username, String password) {
        typeCredentials(login, username, password);
        Activity onboarding = Driver.follow();
        // "Next" may first offer a home-screen shortcut, then reads "Done".
        Driver.click(onboarding.findViewById(R.id.next));
        Driver.waitUntil("the onboarding's Done button", () -> onboarding.getString(R.string.OrgOnboardingDone)
                .contentEquals(((TextView) onboarding.findViewById(R.id.next)).getText()) || Driver.hasStarted());
        if (!Driver.hasStarted()) Driver.click(onboarding.findViewById(R.id.next));
        return (MainActivity) Driver.follow();
    }

    /** Taps the first drawer item whose id or label is the given text. */
    public static void openDrawerItem(MainActivity main, String idOrLabel) {
        ListView menu = main.findViewById(R.id.nav_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MainMenuItem item = (MainMenuItem) menu.getAdapter().getItem(i);
            if (idOrLabel.equals(item.getId()) || idOrLabel.equals(item.getLabel())) {
                menu.performItemClick(null, i, i);
                Driver.idle();
                return;
            }
        }
        throw new AssertionError("No drawer item " + idOrLabel);
    }
}
