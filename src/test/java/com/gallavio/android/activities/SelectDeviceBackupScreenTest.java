package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Window;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.client.controller.Controller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** Choosing the device backup: "custom" opens the manual backup, whose upload of the picked pictures confirms the choice and leads on to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SelectDeviceBackupScreenTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void customOpensTheManualBackupWhoseUploadConfirmsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        DeviceMediaStore.install();
        DeviceMediaStore.insertCameraPicture(context, "IMG_0001.jpg", 1_600_000_000_000L);
        DeviceMediaStore.insertCameraPicture(context, "IMG_0002.jpg", 1_600_000_100_000L);
        Activity select = Robolectric.buildActivity(SelectDeviceBackupScreen.class,
                ScreenTestSupport.screenIntent(Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID)).setup().get();

        select.findViewById(R.id.select_device_backup_option_custom).performClick();
        select.findViewById(R.id.fragment_select_device_backup_continue_button).performClick();
        ShadowActivity.IntentForResult manual = Shadows.shadowOf(select).getNextStartedActivityForResult();
        assertEquals(ManualBackupActivity.class.getName(), manual.intent.getComponent().getClassName());

        // The user opens the camera folder, picks both pictures and uploads them.
        ManualBackupActivity backup = Robolectric.buildActivity(ManualBackupActivity.class, manual.intent).setup().get();
        RecyclerView list = backup.findViewById(R.id.fragment_manual_backup_recyclerview);
        assertTrue(ScreenTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        assertTrue(ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2));
        backup.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_manual_backup_select_all));
        backup.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_manual_backup_upload));
        assertTrue(ScreenTestSupport.waitFor(backup::isFinishing));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(backup).getResultCode());
        assertEquals(2, Shadows.shadowOf(backup).getResultIntent().getIntExtra("RESULT_UPLOADED_ITEMS_COUNT", 0));

        Shadows.shadowOf(select).receiveResult(manual.intent, Activity.RESULT_OK, Shadows.shadowOf(backup).getResultIntent());
        ScreenTestSupport.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(AndroidMainScreen.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
