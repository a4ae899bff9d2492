/*
 * Drives the startup route for a signed-in user flagged as needing an e-mail address. The splash
 * screen must start the e-mail request screen. On that screen, a malformed address is refused
 * locally with a field error and no request is sent. A valid address is sent once to the server's
 * save call. Afterwards the pending flag must be cleared and the main screen started.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import bd.com.robi.mydrive.R;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.folders.TestSapiServer;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The e-mail request of the startup flow: a signed-in user without an address is asked for one, it is saved on the server, and the main screen follows. */
@RunWith(RobolectricTestRunner.class)
public class EmailRequestScreenTest {

    @Rule
    public final TestSapiServer server = new TestSapiServer();

    @Test
    public void asksForTheAddressSavesItAndGoesOn() throws Exception {
        // The save call is answered in advance, with the address echoed back as still being
        // validated.
        server.answer("/sapi/profile/email", 200,
                "{\"data\":{\"email\":{\"address\":\"alice@example.test\",\"status\":\"validating\",\"principal\":false}}}");
        Configuration configuration = SignedInUser.signIn(server.url());
        // The flag is saved before the splash screen is built, so it is in the stored
        // configuration when the splash screen starts.
        configuration.setEmailRequestPending(true);
        configuration.save();

        AndroidSplashScreen splash = Robolectric.buildActivity(AndroidSplashScreen.class).setup().get();
        // The intent the splash screen started is also used to build the next screen, so that
        // screen gets the same extras.
        Intent next = NextScreen.of(splash);
        assertEquals(AndroidEmailRequestScreen.class.getName(), next.getComponent().getClassName());

        AndroidEmailRequestScreen screen = Robolectric.buildActivity(AndroidEmailRequestScreen.class, next).setup().get();
        EditText email = screen.findViewById(R.id.emailrequestscreen_lblemail);
        email.setText("not an address");
        screen.findViewById(R.id.emailrequestscreen_btncontinue).performClick();
        // The malformed address leaves an error on the field, and the empty request log shows the
        // check happened before any call.
        assertNotNull(email.getError());
        assertTrue(server.requests.isEmpty());

        email.setText("alice@example.test");
        screen.findViewById(R.id.emailrequestscreen_btncontinue).performClick();
        Intent afterwards = null;
        // At most 50 rounds of advancing the main looper by 100 ms and sleeping 50 ms, stopping as
        // soon as the screen has started an activity.
        for (int i = 0; i < 50 && afterwards == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            afterwards = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        // Exactly one request, whose body carries only the address.
        assertEquals("[/sapi/profile/email?save {\"data\":{\"email\":{\"address\":\"alice@example.test\"}}}]", server.requests.toString());
        assertFalse(configuration.isEmailRequestPending());
        assertEquals(AndroidMainScreen.class.getName(), afterwards.getComponent().getClassName());
    }
}
