package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start of a signed-in user: the launcher screen opens the main screen, not the welcome screen (a shared album's link opened on the device: CloudAlbumShareTest). */
@RunWith(RobolectricTestRunner.class)
public class SignedInStartTest {

    @Test
    public void launcherScreenOpensTheMainScreenForASignedInUser() throws Exception {
        SignedInUser.signIn();

        AndroidSplashScreen splash = Robolectric.buildActivity(AndroidSplashScreen.class).setup().get();
        Intent next = NextScreen.of(splash);
        assertEquals(AndroidMainScreen.class.getName(), next.getComponent().getClassName());
    }
}
