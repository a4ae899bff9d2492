package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.gallavio.client.controller.Controller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The reset: once the user confirms, the app's data on the device is reset and the app starts over at the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class ResetActivityTest {

    @After
    public void resetWorkManager() {
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void confirmedResetStartsTheAppOver() throws Exception {
        // On a device the manifest's startup provider sets WorkManager up before the app starts.
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().setExecutor(r -> { }).build());
        SignedInUser.signIn();
        // The reset screen opens by its id, as the app's navigator opens it.
        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.RESET_SCREEN_ID);
        assertEquals(ResetActivity.class.getName(), intent.getComponent().getClassName());
        ResetActivity screen = Robolectric.buildActivity(ResetActivity.class, intent).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = NextScreen.of(screen);
        assertEquals(AndroidSplashScreen.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }
}
