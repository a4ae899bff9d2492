/*
 * Drives the terms screen under Robolectric in two flows. The first signs a user in against the
 * TestSapiServer, which answers the profile property get and set paths, and saves a configuration
 * with the terms not accepted. It then checks that the splash screen routes to the terms screen,
 * ticks the box, clicks continue and expects the main screen. The second opens the screen with the
 * signup_on_accept extra and expects the signup screen. Both poll for the next started activity by
 * idling the main looper and sleeping, and stop after a fixed number of rounds.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import bd.com.robi.mydrive.R;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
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

/** The terms of service: a signed-in user's acceptance is stored on the server and the startup goes on; a new user who accepts goes on to sign up. */
@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceScreenTest {

    /**
     * Declared as a JUnit rule, so a fresh server is set up and torn down around each test method.
     */
    @Rule
    public final TestSapiServer server = new TestSapiServer();

    @Test
    public void aSignedInUserAcceptsTheTermsOnTheServerAndGoesOn() throws Exception {
        // Startup reads an empty property list and any property write succeeds; answer returns the
        // server, so the calls chain.
        server.answer("/sapi/profile/properties?get", 200, "{\"data\":{\"properties\":[]}}")
                .answer("/sapi/profile/properties?set", 200, "{\"data\":{}}");
        // Signing in with server.url() makes the signed-in user's requests reach this test server.
        Configuration configuration = SignedInUser.signIn(server.url());
        // The acceptance flag and the check time are reset and saved before the splash screen is
        // built; the assertion on the splash's next screen depends on this saved state.
        configuration.setTermsAccepted(false);
        configuration.setTermsCheckedAt(0L);
        configuration.save();

        AndroidSplashScreen splash = Robolectric.buildActivity(AndroidSplashScreen.class).setup().get();
        // The intent the splash started is reused below as the terms screen's launch intent, so
        // whatever the splash put on it reaches that screen.
        Intent next = NextScreen.of(splash);
        assertEquals(AndroidTermsOfServiceScreen.class.getName(), next.getComponent().getClassName());

        AndroidTermsOfServiceScreen screen = Robolectric.buildActivity(AndroidTermsOfServiceScreen.class, next).setup().get();
        ((CheckBox) screen.findViewById(R.id.terms_and_conditions_intro_checkbox)).setChecked(true);
        // From now on the server knows of the acceptance.
        server.answer("/sapi/profile/properties?get", 200,
                "{\"data\":{\"properties\":[{\"name\":\"accepted-terms-and-conditions\",\"value\":\"1700000000000\"}]}}");
        // Drops the requests recorded during startup, leaving only those made from the click on.
        server.requests.clear();
        screen.findViewById(R.id.terms_and_conditions_intro_continue).performClick();
        Intent afterwards = null;
        // At most 50 rounds, each idling 100 ms of looper time and sleeping 50 ms of real time, so
        // about 2.5 s of real waiting before giving up.
        for (int i = 0; i < 50 && afterwards == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            // The started activity is read from the screen's own shadow, not the application's.
            afterwards = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        // Checks the same Configuration object that signIn returned.
        assertTrue(configuration.isTermsAccepted());
        // If no activity started within the rounds, afterwards is still null and this line fails
        // with a NullPointerException.
        assertEquals(AndroidMainScreen.class.getName(), afterwards.getComponent().getClassName());
    }

    @Test
    public void acceptingTheTermsLeadsToTheSignup() throws Exception {
        // No server is set up here; the screen is opened directly, not through the splash.
        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID);
        // The same flag that the onboarding's sign-up button puts on its intent.
        intent.putExtra("signup_on_accept", true);
        AndroidTermsOfServiceScreen screen = Robolectric.buildActivity(AndroidTermsOfServiceScreen.class, intent).setup().get();

        Button continueButton = screen.findViewById(R.id.terms_and_conditions_intro_continue);
        // The button starts disabled and is enabled only by ticking the checkbox.
        assertFalse(continueButton.isEnabled());
        ((CheckBox) screen.findViewById(R.id.terms_and_conditions_intro_checkbox)).setChecked(true);
        assertTrue(continueButton.isEnabled());
        // Clears activity starts queued during setup, so the poll below finds only what the click
        // started.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        continueButton.performClick();
        Intent next = null;
        // Up to 40 rounds of 100 ms looper time plus 50 ms real sleep, about 2 s of real waiting.
        for (int i = 0; i < 40 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(AndroidSignupScreen.class.getName(), next.getComponent().getClassName());
        // Beyond opening the signup screen, the terms screen must finish itself.
        assertTrue(screen.isFinishing());
    }
}
