/*
 * Exercises the call-log backup screen against a call log held in a test content provider with a
 * single call. Without call-log permissions, a backup click shows only the no-permission message
 * and writes no backup file. With the permissions, a first backup succeeds and an identical second
 * one is reported as already done. A restore given a hand-built item id then shows the restore
 * error. Messages are compared through the same keys looked up in the core services.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.provider.CallLog;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules of a snapshot backup screen (here the call log's): no backup without the permission, a backup identical to the stored one is reported as already done, and a backup that can't be read is a restore error. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotBackupScreenTest {

    private static String message(String key) {
        // Looking texts up by key keeps the expected toasts in step with the strings the screen
        // shows.
        return Controller.getInstance().getCoreServices().lookup(key);
    }

    private static AndroidCallLogBackupScreen open(Application app) {
        // register closes the providers of an earlier test's application, so each test starts from
        // a call log holding just the row inserted here; only number and date are set, and the
        // other columns stay null.
        TableProvider calls = TableProvider.register(CallLog.AUTHORITY, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NEW);
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, "+8801711000001");
        v.put(CallLog.Calls.DATE, 1_700_000_000_000L);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
        return Robolectric.buildActivity(AndroidCallLogBackupScreen.class,
                new Intent(app, AndroidCallLogBackupScreen.class)).setup().get();
    }

    @Test
    public void withoutThePermissionNothingIsBackedUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidCallLogBackupScreen screen = open(app);
        screen.findViewById(R.id.snapshot_backup).performClick();
        // awaitToast is shared with the SMS screen test and waits for the given text.
        AndroidSmsBackupScreenTest.awaitToast(message("snapshot_backup_no_permission"));
        // The file name is built from the device model and the configured device id under the
        // app's files directory; its absence shows that the click wrote nothing there.
        assertFalse(new File(app.getFilesDir(), "Call_Log_" + Build.MODEL + "_"
                + Controller.getInstance().getConfiguration().getDeviceId() + ".callbk").exists());
    }

    @Test
    public void aRepeatedBackupIsAlreadyDoneAndAnUnreadableOneFailsToRestore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both read and write permission are granted, so backup and restore can both reach the
        // provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        AndroidCallLogBackupScreen screen = open(app);
        screen.findViewById(R.id.snapshot_backup).performClick();
        AndroidSmsBackupScreenTest.awaitToast(message("snapshot_backup_success"));
        // Resetting the recorded toasts means the wait below can only be met by the second click's
        // message.
        ShadowToast.reset();
        screen.findViewById(R.id.snapshot_backup).performClick();
        AndroidSmsBackupScreenTest.awaitToast(message("snapshot_backup_already_done"));

        screen.findViewById(R.id.snapshot_restore).performClick();
        // The restore starts a picker for a result, and the test answers it directly.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The answer is built by hand with a single item id under the extra key the screen reads;
        // the error toast below shows that the restore failed to read it.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("AndroidPickItemsFromSource_itemIds", new long[] {424242L}));
        AndroidSmsBackupScreenTest.awaitToast(message("snapshot_restore_error"));
    }
}
