/*
 * Checks the app-list backup screen end to end. The test installs two packages in Robolectric's
 * package manager and taps "back up now". It then checks the gzip file, the stored last-backup
 * info and the backup's stored record. Next it removes one package and feeds that record to the
 * restore flow as the picker's result. The restore screen must mark the removed app as not
 * installed and open its store page when tapped.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.ListView;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.controller.AppListMerger;
import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app-list backup and restore: "back up now" writes the user's apps into a gzip snapshot; restoring it opens the restore screen, which lists the backed-up apps as installed or not and opens the store page of a tapped app. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAppListBackupScreenTest {

    /**
     * Registers a package with Robolectric's package manager. Its non-localized label is the title
     * the restore list shows for it.
     */
    private static void install(Application app, String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void backupThenRestoreListsTheAppsAndWhichAreInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The documents' table outlives a test: a backup file of the same name stored there by an
        // earlier test would make this backup a twin ("already up to date").
        ScreenTestSupport.freshApp();
        install(app, "com.example.notes", "Notes");
        install(app, "com.example.radio", "Radio");

        AndroidAppListBackupScreen screen = Robolectric.buildActivity(AndroidAppListBackupScreen.class,
                new Intent(app, AndroidAppListBackupScreen.class)).setup().get();
        // The backup runs in the background, so the test waits for the success toast, looked up as
        // the localized "snapshot_backup_success" text.
        screen.findViewById(R.id.snapshot_backup).performClick();
        AndroidSmsBackupScreenTest.awaitToast(Controller.getInstance().getCoreServices().lookup("snapshot_backup_success"));

        // The backup file is named from the device model and the configured device id, and it lies
        // in the app's files directory.
        String name = "App_list_" + Build.MODEL + "_" + Controller.getInstance().getConfiguration().getDeviceId() + ".appbk";
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(
                new FileInputStream(new File(app.getFilesDir(), name)))))) {
            // The snapshot's JSON is on the first line of the decompressed file, so one readLine
            // holds both package names.
            String json = in.readLine();
            assertTrue(json, json.contains("com.example.notes") && json.contains("com.example.radio"));
        }
        SnapshotBackupInfo info = (SnapshotBackupInfo) Controller.getInstance().getNotifier()
                .getOptional("APP_LIST_LAST_BACKUP_STORE_KEY", SnapshotBackupInfo.class).orElse(null);
        // The count is checked as at least 2, so packages listed besides the two installed here do
        // not fail it.
        assertTrue(info.getItems() >= 2);
        // The backup file's record is looked up by file name in source 256's table. Its id is what
        // the picker would return.
        StorageRecord imported = MediaMetadataUtils.findItemByName(name,
                Controller.getInstance().getContentStore().getSourceById(256).getTable());
        assertNotNull(imported);

        // Radio is removed; the user picks the backup to restore.
        shadowOf(app.getPackageManager()).deletePackage("com.example.radio");
        // Restore opens the item picker for a result. The test skips the picker and answers as if
        // it returned the backup's record id.
        screen.findViewById(R.id.snapshot_restore).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("AndroidPickItemsFromSource_itemIds", new long[] {imported.getId()}));
        Intent restore = null;
        // The restore screen is started after background work. The test polls up to 100 times, 50
        // ms apart (about 5 s), idling the main looper each time.
        for (int i = 0; i < 100 && restore == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            restore = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(AndroidAppListRestoreScreen.class.getName(), restore.getComponent().getClassName());
        // The restore screen gets the backed-up apps as a serializable AppListSnapshot extra.
        assertTrue(restore.getSerializableExtra("PARAM_RESTORE_APPLICATIONS") instanceof AppListSnapshot);

        AndroidAppListRestoreScreen list = Robolectric.buildActivity(AndroidAppListRestoreScreen.class, restore).setup().get();
        ListView listView = list.findViewById(R.id.applist_listview);
        // The list's adapter is set only after loading, so the test polls the same way before
        // reading rows.
        for (int i = 0; i < 100 && listView.getAdapter() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        String installed = Controller.getInstance().getCoreServices().lookup("applist_restore_installed");
        String uninstalled = Controller.getInstance().getCoreServices().lookup("applist_restore_uninstalled");
        String radio = null;
        String notes = null;
        // Scanning starts at position 1, so position 0 is not read as an app row, here or in the
        // tap loop below.
        for (int position = 1; position < listView.getAdapter().getCount(); position++) {
            android.view.View row = listView.getAdapter().getView(position, null, listView);
            String title = ((TextView) row.findViewById(R.id.applist_entry_title)).getText().toString();
            String state = ((TextView) row.findViewById(R.id.applist_entry_state)).getText().toString();
            if (title.equals("Radio")) {
                radio = state;
            } else if (title.equals("Notes")) {
                notes = state;
            }
        }
        // Radio was deleted after the backup, so it must show the "uninstalled" text, while Notes
        // is still installed.
        assertEquals(uninstalled, radio);
        assertEquals(installed, notes);

        // Tapping Radio opens its page in the app store.
        for (int position = 1; position < listView.getAdapter().getCount(); position++) {
            AppListMerger.AppItem item = (AppListMerger.AppItem) listView.getAdapter().getItem(position);
            if (item.getPackageName().equals("com.example.radio")) {
                // performItemClick goes to the list's item-click listener. The row view passed is
                // null, and the position doubles as the id.
                listView.performItemClick(null, position, position);
            }
        }
        // The store page is opened with a market URI that carries the package name as its id
        // parameter.
        assertEquals(Uri.parse("market://details?id=com.example.radio"), shadowOf(list).getNextStartedActivity().getData());
    }
}
