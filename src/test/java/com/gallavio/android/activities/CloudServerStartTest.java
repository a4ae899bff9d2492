package com.gallavio.android.activities;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Store;

/**
 * The start of the README: from the launcher screen, with the app's own server settings, the user
 * logs in with the account of the cloud server's stand-in that runs at that address (started
 * there when none runs) and goes on past the login.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServerStartTest {

    @Rule
    public final CloudServerRule cloud = CloudServerRule.atTheAppsAddress();

    @Test
    public void launcherScreenLogsInAtTheAppsServerAddress() throws Exception {
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        AndroidWelcomeScreen welcome = Robolectric.buildActivity(AndroidWelcomeScreen.class, NextScreen.named(AndroidWelcomeScreen.class)).setup().get();
        welcome.findViewById(R.id.welcomescreen_main_action).performClick();
        AndroidLoginScreen login = Robolectric.buildActivity(AndroidLoginScreen.class, NextScreen.named(AndroidLoginScreen.class)).setup().get();
        ((EditText) login.findViewById(R.id.loginscreen_lblusername)).setText(Store.USER);
        ((EditText) login.findViewById(R.id.account_password_entry)).setText(Store.PASSWORD);
        login.findViewById(R.id.loginscreen_btnlogin).performClick();

        Intent next = NextScreen.of(login);
        // The login screen also brings the welcome screen back under the next one.
        while (next != null && next.getComponent().getClassName().equals(AndroidWelcomeScreen.class.getName())) {
            next = NextScreen.of(login);
        }
        assertNotNull("no screen after the login", next);
        assertNotEquals(AndroidLoginScreen.class.getName(), next.getComponent().getClassName());
    }
}
