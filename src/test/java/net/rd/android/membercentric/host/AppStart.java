package net.rd.android.membercentric.host;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric creates ApplicationManager and the launcher starts LoaderActivity, with
 * the stand-in server running and the server setting pointing at it (HostSetup). The app runs
 * until it stops opening screens; then the screen it reached, its texts and a screenshot
 * (target/start-screen.png) are shown. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + Host.server().baseUrl());
        Activity screen = Driver.settle(Driver.start(null), 5000);
        System.out.println("Reached: " + screen.getClass().getName());
        for (String text : Driver.texts(screen)) {
            System.out.println("  " + text);
        }
        File png = Driver.screenshot(screen, new File("target/start-screen.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
