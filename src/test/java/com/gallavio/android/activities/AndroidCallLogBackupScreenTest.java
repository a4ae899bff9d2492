/*
 * Checks the call-log backup screen with a table-backed provider standing in for the device's call
 * log. The first test backs up three calls, checks the gzip file, the stored last-backup info and
 * the record, then deletes the calls and restores them by feeding the record id to the screen. The
 * second test marks the backup as uploaded, points the local test server at its bytes, and deletes
 * the local file. A real picker then selects the backup, so the restore must download the server's
 * copy.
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
import android.provider.CallLog;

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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.client.storage.Table;
import com.gallavio.folders.TestSapiServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMimeTypeMap;

/** The call-log backup screen: "back up now" writes the calls into a gzip snapshot and stores the last-backup info; restoring the picked backup puts the calls back, from the server's copy when the local file is gone. */
@RunWith(RobolectricTestRunner.class)
public class AndroidCallLogBackupScreenTest {

    @Test
    public void backupNowWritesTheCallsAndRestorePutsThemBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The documents' table outlives a test, so it is cleared first, the same way as in the
        // app-list backup test.
        ScreenTestSupport.freshApp();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        // Registers a provider under the call-log authority with these columns. The screen reads
        // it on backup and writes it on restore, and the test reads columns from it.
        TableProvider calls = TableProvider.register(CallLog.AUTHORITY, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NEW);
        String[] numbers = {"+8801711000001", "+8801811000002", "+8801911000003"};
        for (int i = 0; i < numbers.length; i++) {
            ContentValues v = new ContentValues();
            v.put(CallLog.Calls.NUMBER, numbers[i]);
            // Dates differ by 1 ms, and the durations are 60 * i, which gives 0, 60 and 120 for i
            // = 0, 1 and 2.
            v.put(CallLog.Calls.DATE, 1_700_000_000_000L + i);
            v.put(CallLog.Calls.DURATION, 60 * i);
            v.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
            v.put(CallLog.Calls.NEW, 0);
            app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
        }

        AndroidCallLogBackupScreen screen = Robolectric.buildActivity(AndroidCallLogBackupScreen.class,
                new Intent(app, AndroidCallLogBackupScreen.class)).setup().get();
        screen.findViewById(R.id.snapshot_backup).performClick();
        AndroidSmsBackupScreenTest.awaitToast(Controller.getInstance().getCoreServices().lookup("snapshot_backup_success"));

        String name = "Call_Log_" + Build.MODEL + "_" + Controller.getInstance().getConfiguration().getDeviceId() + ".callbk";
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(
                new FileInputStream(new File(app.getFilesDir(), name)))))) {
            String json = in.readLine();
            // Only the first and the last number are checked in the JSON. The full set is checked
            // after the restore.
            assertTrue(json, json.contains(numbers[0]) && json.contains(numbers[2]));
        }
        SnapshotBackupInfo info = (SnapshotBackupInfo) Controller.getInstance().getNotifier()
                .getOptional("CALL_LOG_LAST_BACKUP_STORE_KEY", SnapshotBackupInfo.class).orElse(null);
        // Exactly 3 calls were inserted, so the stored last-backup info must count 3 items.
        assertEquals(3, info.getItems());
        StorageRecord imported = MediaMetadataUtils.findItemByName(name,
                Controller.getInstance().getContentStore().getSourceById(256).getTable());
        assertNotNull(imported);

        // Every call is deleted, so the rows found after restoring can only have come from the
        // backup.
        app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        screen.findViewById(R.id.snapshot_restore).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Answers restore's picker as if it had returned the backup record's id.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("AndroidPickItemsFromSource_itemIds", new long[] {imported.getId()}));
        AndroidSmsBackupScreenTest.awaitToast(Controller.getInstance().getCoreServices().lookup("snapshot_restore_success"));

        // The restore must write the numbers back in their original order. The provider returns
        // durations as strings, so "0", "60" and "120" are expected.
        assertEquals(Arrays.asList(numbers), calls.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));
        assertEquals(Arrays.asList("0", "60", "120"), calls.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.DURATION));
    }

    @Test
    public void backupWhoseLocalFileIsGoneIsRestoredFromTheServersCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        TableProvider calls = TableProvider.register(CallLog.AUTHORITY, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NEW);
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, "+8801711000001");
        v.put(CallLog.Calls.DATE, 1_700_000_000_000L);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
        // The device's MediaStore keeps a download of any type in Downloads; Robolectric's takes only types it knows.
        ShadowMimeTypeMap mimeTypes = shadowOf(android.webkit.MimeTypeMap.getSingleton());
        mimeTypes.clearMappings();
        mimeTypes.addExtensionMimeTypeMapping("callbk", "application/octet-stream");
        try (TestSapiServer server = new TestSapiServer()) {
            server.signIn();
            // The features endpoint answers with an empty feature list and the current time.
            server.answer("/sapi/features", 200, "{\"responsetime\":" + System.currentTimeMillis() + ",\"data\":{\"features\":[]}}");
            AndroidCallLogBackupScreen screen = Robolectric.buildActivity(AndroidCallLogBackupScreen.class,
                    new Intent(app, AndroidCallLogBackupScreen.class)).setup().get();
            screen.findViewById(R.id.snapshot_backup).performClick();
            AndroidSmsBackupScreenTest.awaitToast(Controller.getInstance().getCoreServices().lookup("snapshot_backup_success"));

            // The backup was uploaded (server id 77), then its local file and the calls were lost.
            String name = "Call_Log_" + Build.MODEL + "_" + Controller.getInstance().getConfiguration().getDeviceId() + ".callbk";
            Table table = Controller.getInstance().getContentStore().getSourceById(256).getTable();
            StorageRecord backup = MediaMetadataUtils.findItemByName(name, table);
            MediaMetadataUtils.updateField(backup, "guid", "77", table);
            MediaMetadataUtils.updateField(backup, "upload_content_status", 2L, table);
            File file = new File(app.getFilesDir(), name);
            // The server will return the exact bytes of the local backup, so the download restores
            // the same calls.
            server.files.put("/sapi/download/file?get", Files.readAllBytes(file.toPath()));
            // The media lookup describes item 77 under the backup's name and size, with a download
            // URL on the test server.
            server.answers.put("/sapi/media?get", "{\"data\":{\"media\":[{\"id\":\"77\",\"name\":\"" + name + "\",\"size\":"
                    + file.length() + ",\"mediatype\":\"file\",\"url\":\"" + server.url() + "/sapi/download/file?action=get&id=77\"}]}}");
            // The local file must be gone, so a restore can only succeed through the server's
            // copy.
            assertTrue(file.delete());
            app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);

            // The user picks the backup in the restore picker.
            screen.findViewById(R.id.snapshot_restore).performClick();
            // This time the real picker activity is built from the intent that restore started,
            // instead of faking its result.
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            AndroidPickItemsFromSource picker = Robolectric.buildActivity(AndroidPickItemsFromSource.class, pick).setup().get();
            Fragment page = picker.getSupportFragmentManager().findFragmentById(android.R.id.content);
            RecyclerView list = ScreenTestSupport.findView(page.getView(), RecyclerView.class);
            // The picker must list exactly one item, the uploaded backup.
            assertTrue(ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1));
            // Robolectric gives the list no window, so it is measured and laid out by hand at 1080
            // x 1920. Without this, no child view exists to tap.
            list.measure(1080, 1920);
            list.layout(0, 0, 1080, 1920);
            ShadowLooper.idleMainLooper();
            // Tapping the thumbnail selects the backup, and the confirm menu item then sets the
            // picker's result.
            ScreenTestSupport.findView(list, MediaBaseThumbnailView.class).performClick();
            ShadowActivity pickerShadow = shadowOf(picker);
            assertTrue(pickerShadow.clickMenuItem(R.id.menuid_selectpicture_confirm));
            // The picker's actual result code and intent are handed back to the backup screen, as
            // the system would on return.
            shadowOf(screen).receiveResult(pick, pickerShadow.getResultCode(), pickerShadow.getResultIntent());
            AndroidSmsBackupScreenTest.awaitToast(Controller.getInstance().getCoreServices().lookup("snapshot_restore_success"));

            // The download endpoint must have been asked, which shows the calls came from the
            // server's copy.
            assertTrue(server.asked("/sapi/download/file?get"));
            assertEquals(Arrays.asList("+8801711000001"), calls.column(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));
        }
    }
}
