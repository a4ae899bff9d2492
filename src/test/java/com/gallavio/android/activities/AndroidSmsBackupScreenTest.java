/*
 * Drives the SMS backup activity under Robolectric, with the SMS content provider replaced by
 * tables registered through TableProvider, whose column method reads stored values back for the
 * asserts. The first test inserts two messages, presses back up, and checks three results: the
 * gzip file, the last-backup info kept by the notifier and the record imported into source 256. It
 * then changes the device's messages and restores through a faked picker result. The second test
 * checks that the auto-backup switch and its description depend on the SMS permissions. Most
 * outcomes are awaited through the toast text, because the work finishes off the test thread.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import bd.com.robi.mydrive.R;

import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The SMS backup screen: "back up now" writes the device's messages into a gzip snapshot, stores the last-backup info, restoring the picked backup puts the messages back, and the automatic backup is on only with the SMS permission. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSmsBackupScreenTest {

    /**
     * Polls up to 100 times, sleeping 50 ms and then running due main-looper tasks, so it waits
     * about five seconds at most and returns early on a match; the closing assert reports the last
     * toast seen when the text never appears.
     */
    static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupNowWritesTheMessagesAndRestorePutsThemBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the screen is built, so the activity starts with read and receive SMS
        // access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        TableProvider.register("mms-sms");
        // Only the listed columns are kept by this table, and its handle is used at the end to
        // read the restored bodies and addresses back.
        TableProvider sms = TableProvider.register("sms", Telephony.Sms.TYPE, Telephony.Sms.THREAD_ID,
                Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.DATE_SENT, Telephony.Sms.READ,
                Telephony.Sms.SEEN, Telephony.Sms.STATUS, Telephony.Sms.SUBJECT, Telephony.Sms.BODY,
                Telephony.Sms.PROTOCOL, Telephony.Sms.SERVICE_CENTER);
        // Both messages go to thread 1 with dates one millisecond apart, 1_700_000_000_000 and
        // 1_700_000_000_001.
        String[] bodies = {"See you at eight", "Running late"};
        for (int i = 0; i < bodies.length; i++) {
            ContentValues v = new ContentValues();
            v.put(Telephony.Sms.ADDRESS, "+8801711000000");
            v.put(Telephony.Sms.BODY, bodies[i]);
            v.put(Telephony.Sms.DATE, 1_700_000_000_000L + i);
            v.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
            v.put(Telephony.Sms.THREAD_ID, 1);
            app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, v);
        }

        // setup() takes the activity through create, start and resume, so its views and click
        // listeners exist before the click.
        AndroidSmsBackupScreen screen = Robolectric.buildActivity(AndroidSmsBackupScreen.class,
                new Intent(app, AndroidSmsBackupScreen.class)).setup().get();
        screen.findViewById(R.id.snapshot_backup).performClick();
        // The expected toast comes from the same string lookup the app uses, so the assert holds
        // whatever that key resolves to.
        awaitToast(Controller.getInstance().getCoreServices().lookup("snapshot_backup_success"));

        // The name is "SMS_", the device model, "_", the configured device id and ".smsbk", and
        // the file is placed in the app's files directory.
        String name = "SMS_" + Build.MODEL + "_" + Controller.getInstance().getConfiguration().getDeviceId() + ".smsbk";
        File file = new File(app.getFilesDir(), name);
        // Only the first decompressed line is read, so both bodies must appear within that single
        // line.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))))) {
            String json = in.readLine();
            assertTrue(json, json.contains("See you at eight") && json.contains("Running late"));
        }
        // orElse(null) turns a missing entry into the null that the next assert catches.
        SnapshotBackupInfo info = (SnapshotBackupInfo) Controller.getInstance().getNotifier()
                .getOptional("SMS_LAST_BACKUP_STORE_KEY", SnapshotBackupInfo.class).orElse(null);
        assertNotNull(info);
        // Two items, matching the two messages inserted above.
        assertEquals(2, info.getItems());
        // The backup is also imported as a record into source 256 under the same file name; its id
        // is what the picker result returns below.
        StorageRecord imported = MediaMetadataUtils.findItemByName(name,
                Controller.getInstance().getContentStore().getSourceById(256).getTable());
        assertNotNull(imported);

        // One message is lost and a new one arrives; the user picks the backup and restores it,
        // which puts back the messages of the backup in place of those on the device.
        app.getContentResolver().delete(Telephony.Sms.CONTENT_URI, Telephony.Sms.BODY + " = ?", new String[] {bodies[0]});
        // The new row has only a body and a date, so it differs from the backed-up rows in address
        // as well.
        ContentValues newer = new ContentValues();
        newer.put(Telephony.Sms.BODY, "Newer message");
        newer.put(Telephony.Sms.DATE, 1_800_000_000_000L);
        app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, newer);
        screen.findViewById(R.id.snapshot_restore).performClick();
        // Robolectric records the started picker instead of running it, so the test checks its
        // target class and replies with a result itself.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AndroidPickItemsFromSource.class.getName(), picker.getComponent().getClassName());
        // One id is passed, the imported backup's, under the extra key the screen reads.
        Intent picked = new Intent().putExtra("AndroidPickItemsFromSource_itemIds", new long[] {imported.getId()});
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, picked);
        awaitToast(Controller.getInstance().getCoreServices().lookup("snapshot_restore_success"));

        // Restore replaces rather than merges: the table must hold exactly the two backed-up
        // bodies in order, with the deleted one back and "Newer message" gone.
        assertEquals(Arrays.asList(bodies), sms.column(Telephony.Sms.CONTENT_URI, Telephony.Sms.BODY));
        // Both addresses come back from the backup.
        assertEquals(Arrays.asList("+8801711000000", "+8801711000000"), sms.column(Telephony.Sms.CONTENT_URI, Telephony.Sms.ADDRESS));
    }

    @Test
    public void automaticBackupCountsAsOnOnlyWithTheSmsPermission() {
        // No SMS permission is granted in this test, so the first screen starts without it.
        Application app = RuntimeEnvironment.getApplication();
        String appName = Controller.getInstance().getCoreServices().lookup("app_name");
        // The ${APP_NAME} placeholder is filled the way the screen fills it, so the expected texts
        // match what is shown.
        String off = Controller.getInstance().getCoreServices().lookup("sms_backup_page_backup_description_auto_off").replace("${APP_NAME}", appName);
        String on = Controller.getInstance().getCoreServices().lookup("sms_backup_page_backup_description_auto_on").replace("${APP_NAME}", appName);

        AndroidSmsBackupScreen screen = Robolectric.buildActivity(AndroidSmsBackupScreen.class,
                new Intent(app, AndroidSmsBackupScreen.class)).setup().get();
        SwitchCompat auto = screen.findViewById(R.id.snapshot_page_autobackup_switch);
        TextView description = screen.findViewById(R.id.snapshot_page_backup_description);
        // Turning the switch on stores the setting even without permission, yet the description
        // still shows the off text.
        auto.setChecked(true);
        assertTrue(Controller.getInstance().getConfiguration().isSmsAutobackupEnabled());
        assertEquals(off, description.getText().toString());

        // After the grant, a newly built screen reads the stored setting from the shared
        // controller configuration, shows the switch checked and the on text.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        screen = Robolectric.buildActivity(AndroidSmsBackupScreen.class,
                new Intent(app, AndroidSmsBackupScreen.class)).setup().get();
        assertTrue(((SwitchCompat) screen.findViewById(R.id.snapshot_page_autobackup_switch)).isChecked());
        assertEquals(on, ((TextView) screen.findViewById(R.id.snapshot_page_backup_description)).getText().toString());
    }
}
