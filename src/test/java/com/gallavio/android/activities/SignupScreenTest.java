/*
 * Runs the signup screen twice with the same intent. The first instance's signup button opens the
 * web view screen on the server's signup page. The second instance receives a web view result
 * carrying Base64 credentials and starts the login screen with them for an automatic login.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The signup screen, titled with the app name: it opens the server's signup page, and the credentials that the page sends back go to the login screen to log in. */
@RunWith(RobolectricTestRunner.class)
public class SignupScreenTest {

    @Test
    public void leadsToTheLoginWithTheNewAccount() throws Exception {
        // The display manager maps screen ids to activity classes, so the test opens the same
        // classes the app would.
        AndroidDisplayManager navigator = (AndroidDisplayManager) AndroidDisplayManager.getDisplayManager(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), navigator.getScreenClass(Controller.ScreenID.SIGNUP_SCREEN_ID));

        AndroidSignupScreen screen = Robolectric.buildActivity(AndroidSignupScreen.class, intent).setup().get();
        assertEquals("Sign up for MyDrive", screen.getTitle().toString());
        screen.findViewById(R.id.signupscreen_btnsignup).performClick();
        // The click's effects may be posted to the main looper, so it is idled before the started
        // intent is read.
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(navigator.getScreenClass(Controller.ScreenID.WEB_VIEW_SCREEN_ID).getName(), next.getComponent().getClassName());
        assertEquals("http://localhost:8480/signup", next.getStringExtra("PARAM_URL"));

        AndroidSignupScreen again = Robolectric.buildActivity(AndroidSignupScreen.class, intent).setup().get();
        Intent signupPage = new Intent(again, navigator.getScreenClass(Controller.ScreenID.WEB_VIEW_SCREEN_ID));
        // Starting for result records the request, so receiveResult below can route the returned
        // result to this screen's result handling.
        again.startActivityForResult(signupPage, Controller.ScreenID.WEB_VIEW_SCREEN_ID.ordinal());
        // The Base64 text decodes to "bob:s3cret:x"; the assertions below show that it is split at
        // the first colon only, giving user "bob" and password "s3cret:x", so a colon inside the
        // password survives.
        Intent result = new Intent().putExtra("RESULT_TITLE", Base64.getEncoder().encodeToString("bob:s3cret:x".getBytes("UTF-8")));
        Shadows.shadowOf(again).receiveResult(signupPage, Activity.RESULT_OK, result);
        // The login screen is started from result handling that may be posted, so the looper is
        // idled again.
        ShadowLooper.idleMainLooper();
        next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AndroidLoginScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("bob", next.getStringExtra("AUTO_LOGIN_USERNAME"));
        assertEquals("s3cret:x", next.getStringExtra("AUTO_LOGIN_PASSWORD"));
    }
}
