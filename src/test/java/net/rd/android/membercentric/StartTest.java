/*
 * Robolectric tests of where the app's start leads: a plain launch with no intent, followed screen
 * by screen, ends on OrgSearchActivity, and a full sign-in through Flows ends on MainActivity.
 */
package net.rd.android.membercentric;

import android.app.Activity;

import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.activity.OrgSearchActivity;
import net.rd.android.membercentric.host.Driver;
import net.rd.android.membercentric.host.Flows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartReachesOrganizationSearch() {
        // Driver.settle opens each activity the app starts and returns the last one once 3000 ms
        // pass with no new start.
        Activity screen = Driver.settle(Driver.start(null), 3000);
        assertEquals(OrgSearchActivity.class, screen.getClass());
    }

    @Test
    public void signedInMemberLandsInMainScreen() {
        MainActivity main = Flows.signIn("design", "Design Research Institute", "ada", "ada-pass-1");
        assertEquals(MainActivity.class, main.getClass());
    }
}
