/*
 * Signs in against a TestSapiServer that refuses the features call with HTTP 405 and error code
 * PRO-1158. The test then opens the configuration screen so that call is made, and waits until
 * Configuration marks an e-mail request as pending. Finally it checks that the splash screen
 * routes to AndroidEmailRequestScreen.
 */
package app.emailvalidation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.gallavio.android.activities.AndroidConfigurationScreen;
import com.gallavio.android.activities.AndroidEmailRequestScreen;
import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.android.activities.NextScreen;
import com.gallavio.android.activities.SignedInUser;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.folders.TestSapiServer;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The mandatory e-mail: when the server refuses a call because the account has no e-mail address, the next start asks for one. */
@RunWith(RobolectricTestRunner.class)
public class MissingEmailHandlerTest {

    @Rule
    public final TestSapiServer server = new TestSapiServer();

    @Test
    public void aRefusalForTheMissingEmailAsksForItAtTheNextStart() throws Exception {
        server.answer("/sapi/features", 405, "{\"error\":{\"code\":\"PRO-1158\",\"message\":\"mandatory e-mail not set\"}}");
        // server.url() gives the sign-in the stub server's base address, so every later call goes
        // to it.
        Configuration configuration = SignedInUser.signIn(server.url());
        // The flag is false right after sign-in, so its later true value can only come from the
        // refused features call.
        assertFalse(configuration.isEmailRequestPending());

        // The settings menu asks the server for the user's features.
        Robolectric.buildActivity(AndroidConfigurationScreen.class, new Intent(RuntimeEnvironment.getApplication(), AndroidConfigurationScreen.class)).setup();
        // Each round runs the main looper's posted tasks, then sleeps to give background work
        // time. The loop stops as soon as the flag is set, or after 50 rounds (about 7.5 seconds).
        for (int i = 0; i < 50 && !configuration.isEmailRequestPending(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(configuration.isEmailRequestPending());

        AndroidSplashScreen splash = Robolectric.buildActivity(AndroidSplashScreen.class).setup().get();
        // NextScreen.of gives the intent the splash screen would start, and its component names
        // the target screen.
        assertEquals(AndroidEmailRequestScreen.class.getName(), NextScreen.of(splash).getComponent().getClassName());
    }
}
