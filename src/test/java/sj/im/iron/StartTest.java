/*
 * Follows the launcher from the splash screen: the first launch reaches the welcome carousel,
 * whose login button opens Login and finishes the carousel, and a second launch in the same test
 * is expected to skip the carousel.
 */
package sj.im.iron;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sj.im.iron.login.activity.LoginActivity;
import sj.im.iron.login.activity.SplashActivity;
import sj.im.iron.login.activity.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The launcher shows the carousel on a first launch only, and its button leads to Login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchShowsCarouselThenLogin_secondLaunchGoesToLogin() {
        Host.start();
        Screens.launch(SplashActivity.class);
        // Moves the clock a second forward so the splash's delayed start of the next screen runs.
        Screens.idle(1000);
        Activity welcome = Screens.next();
        assertTrue(welcome instanceof WelcomeActivity);

        welcome.findViewById(R.id.btn_login).performClick();
        Activity login = Screens.next();
        assertTrue(login instanceof LoginActivity);
        // The carousel finishes itself, so Back does not return to it.
        assertTrue(welcome.isFinishing());
        assertTrue(login.findViewById(R.id.et_phone).isShown());
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(((TextView) login.findViewById(R.id.tv_getSmsCode)).getText().length() > 0);

        // The preferences written by the first launch are still there, so the splash is expected
        // to go straight to Login.
        Screens.launch(SplashActivity.class);
        Screens.idle(1000);
        assertTrue("no carousel the second time", Screens.next() instanceof LoginActivity);
    }
}
