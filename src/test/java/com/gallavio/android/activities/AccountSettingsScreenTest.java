package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The account settings: the personal info tab shows the user's profile, and its logout, once confirmed, signs the user out and leaves for the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsScreenTest {

    @Test
    public void showsTheProfileAndLogsOut() throws Exception {
        Configuration configuration = SignedInUser.signIn();
        configuration.setProfileJson("{data:{user:{generic:{firstname:\"Alice\",lastname:\"Liddell\",userid:\"alice\"}, phones:[]}}}");
        configuration.save();

        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID);
        AndroidAccountSettingsScreen screen = Robolectric.buildActivity(AndroidAccountSettingsScreen.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        StringBuilder shown = new StringBuilder();
        ScreenTestSupport.collectTexts(screen.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.toString().contains("|Alice|Liddell|"));

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertTrue(Shadows.shadowOf(screen).clickMenuItem(R.id.menu_account_profile_logout));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AndroidWelcomeScreen.class.getName(), next.getComponent().getClassName());

        // The logout sticks: the next start of the app asks for the sign-in again.
        AndroidSplashScreen splash = Robolectric.buildActivity(AndroidSplashScreen.class).setup().get();
        assertEquals(AndroidWelcomeScreen.class.getName(), NextScreen.of(splash).getComponent().getClassName());
    }
}
