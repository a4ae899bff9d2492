/*
 * Opens the welcome screen, checks that its carousel has at least one page and that the main
 * button carries the login label, then clicks it and expects the login screen to start while the
 * welcome screen finishes.
 */
package com.gallavio.android.activities.welcomescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The welcome screen: its carousel shows, and its main button takes a new user to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {

    @Test
    public void mainButtonOpensTheLoginScreen() {
        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.WELCOME_SCREEN_ID);
        AndroidWelcomeScreen welcome = Robolectric.buildActivity(AndroidWelcomeScreen.class, intent).setup().get();

        // Only requires a non-empty carousel; the page count is not fixed.
        assertTrue(((androidx.viewpager.widget.ViewPager) welcome.findViewById(R.id.carousel_view)).getAdapter().getCount() > 0);
        Button mainAction = welcome.findViewById(R.id.welcomescreen_main_action);
        // Compared with the string resource, so the check holds in whatever locale the resources
        // resolve to.
        assertEquals(welcome.getString(R.string.welcomescreen_btnLogin), mainAction.getText().toString());
        mainAction.performClick();
        // Runs the work the click posted before the started activity is read.
        ShadowLooper.idleMainLooper();

        // Read from the application's shadow; null here would fail the next line with a
        // NullPointerException.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AndroidLoginScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
