/*
 * Confirms that the running application is a CustomApplication, then builds the launcher screen
 * and asks NextScreen for the intent that screen started. With no user signed in, that intent must
 * lead to the welcome screen.
 */
package com.gallavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.android.activities.NextScreen;
import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the application sets itself up, and the launcher screen sends a new user to the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherScreenOpensTheWelcomeScreenForANewUser() throws InterruptedException {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CustomApplication);
        AndroidSplashScreen splash = Robolectric.buildActivity(AndroidSplashScreen.class).setup().get();

        Intent next = NextScreen.of(splash);
        assertEquals(AndroidWelcomeScreen.class.getName(), next.getComponent().getClassName());
    }
}
