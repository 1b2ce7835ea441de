/*
 * Runs the app from its launch activity to whichever screen it finally settles on, then reports
 * that screen. Screens does the launching, the looper time and the capture. The loop keeps taking
 * each newly started activity as the current screen until none is waiting.
 */
package sj.im.iron;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import sj.im.iron.login.activity.SplashActivity;

/**
 * The app's start (README): launches the launcher, SplashActivity, under the manifest's Application,
 * lets its timer run, follows the screens it opens, and shows the screen it reaches: its texts on
 * standard output and a picture in target/screen.png. Not a test (surefire runs it only by name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Host.start();
        Activity screen = Screens.launch(SplashActivity.class);
        // Gives the splash screen 1500 ms of looper time so its timer can fire and start the next
        // screen.
        Screens.idle(1500);
        // Screens.next() yields null once nothing new was started. The splash stays the reported
        // screen if it opened nothing.
        for (Activity next = Screens.next(); next != null; next = Screens.next()) {
            screen = next;
            Screens.idle(500);
        }
        // Resolved against the working directory, so the picture lands in the target folder of
        // wherever the run was started.
        File png = new File(System.getProperty("user.dir"), "target/screen.png");
        Screens.png(screen, png);
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        for (String text : Screens.texts(screen)) {
            System.out.println(text);
        }
        System.out.println("picture: " + png);
    }
}
