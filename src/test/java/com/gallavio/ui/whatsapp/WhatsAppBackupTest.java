/*
 * Each test writes fake WhatsApp files under external storage, drives the WhatsApp page and its
 * action screen through Robolectric, and then checks the `.wabk` zips in the app's files directory
 * against the files source's table (source 256). The order is fixed: seed the folders, run
 * `backUpFromThePage`, then inspect. The app's database outlives each test, so `@After` resets
 * that source and clears the upload queue. Without that cleanup, one test's stored backups would
 * still be there when the next test runs.
 */
package com.gallavio.ui.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import bd.com.robi.mydrive.R;

import com.gallavio.android.source.SQLSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The WhatsApp backup: the WhatsApp page's backup button opens the action screen, which zips the chats and the recent media and stores both backups in the files source; without WhatsApp's chats it fails and stores nothing. */
@RunWith(RobolectricTestRunner.class)
public class WhatsAppBackupTest {

    /**
     * Creates the parent folders first, because a fresh external storage has no WhatsApp tree. It
     * then overwrites the file with the content as UTF-8 bytes.
     */
    private static void write(File f, String content) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /** Opens the WhatsApp page, taps backup, confirms the use of mobile data and waits until the action screen closes. */
    private static void backUpFromThePage(Application app) throws Exception {
        // `setup()` runs the page through create, start and resume, so its buttons are laid out
        // and can be clicked.
        WhatsAppScreen page = Robolectric.buildActivity(WhatsAppScreen.class,
                WhatsAppScreenDescriptor.create().build(app)).setup().get();
        page.findViewById(R.id.snapshot_backup).performClick();
        // The button starts the action screen for a result. Robolectric only records that launch,
        // so the test takes the recorded intent and builds the screen itself.
        Intent action = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(WhatsAppActionScreen.class.getName(), action.getComponent().getClassName());

        // Built from the captured intent, so the action screen gets exactly the extras the page
        // put in.
        ActivityController<WhatsAppActionScreen> ac = Robolectric.buildActivity(WhatsAppActionScreen.class, action).setup();
        // Not on Wi-Fi: the user confirms the backup over mobile data.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls for up to 200 rounds of 50 ms, about ten seconds, and stops as soon as the screen
        // is finishing. Each round idles the main looper so that callbacks posted by the
        // background backup can run.
        for (int i = 0; i < 200 && !ac.get().isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // If the loop ran out before the screen closed, the test fails here rather than in the
        // later checks.
        assertTrue(ac.get().isFinishing());
    }

    /** The app's database outlives each test: the backups stored in the files source, and their uploads, are dropped after it. */
    @After
    public void dropStoredBackups() {
        ((SQLSourcePlugin) Controller.getInstance().getContentStore().getSource(256)).reset();
        Controller.getInstance().getUploadManager().clearAll();
    }

    @Test
    public void backupButtonZipsTheChatsAndMediaAndStoresThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File whatsApp = new File(Environment.getExternalStorageDirectory(), "WhatsApp");
        // The chats database under `Databases` is the file whose absence makes the second test
        // fail.
        write(new File(whatsApp, "Databases/msgstore.db.crypt14"), "chats");
        // A media file under `Media/WhatsApp Images`, which should end up in the media zip.
        write(new File(whatsApp, "Media/WhatsApp Images/IMG-20261201-WA0001.jpg"), "picture");

        backUpFromThePage(app);
        // The latest toast must be the completed text that core services resolve for this key, not
        // a hard-coded string.
        assertEquals(Controller.getInstance().getCoreServices().lookup("whatsapp_backup_completed"), ShadowToast.getTextOfLatestToast());

        // The same source that `@After` resets. Each stored backup must appear in it under its
        // file name.
        com.gallavio.client.storage.Table files = Controller.getInstance().getContentStore().getSourceById(256).getTable();
        List<String> entries = new ArrayList<>();
        int backups = 0;
        // Every `.wabk` file is counted, must have a row of the same name, and adds its entry
        // names to one list covering both zips.
        for (File stored : app.getFilesDir().listFiles()) {
            if (stored.getName().endsWith(".wabk")) {
                backups++;
                assertNotNull(stored.getName(), MediaMetadataUtils.findItemByName(stored.getName(), files));
                try (ZipFile zip = new ZipFile(stored)) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        entries.add(e.getName());
                    }
                }
            }
        }
        // Two backups are expected, one for the chats and one for the media.
        assertEquals(2, backups);
        // Entry names are relative to the `Databases` or `Media` folder and start with a slash.
        // For example, `Databases/msgstore.db.crypt14` is stored as `/msgstore.db.crypt14`.
        assertTrue(entries.toString(), entries.contains("/msgstore.db.crypt14"));
        assertTrue(entries.toString(), entries.contains("/WhatsApp Images/IMG-20261201-WA0001.jpg"));
    }

    @Test
    public void withoutWhatsAppChatsTheBackupFailsAndStoresNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only media exists and there is no `Databases` folder, so the backup has no chats to zip.
        write(new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Images/IMG-1.jpg"), "picture");

        backUpFromThePage(app);
        // The error toast, also resolved through core services, is the last one shown.
        assertEquals(Controller.getInstance().getCoreServices().lookup("whatsapp_backup_error"), ShadowToast.getTextOfLatestToast());
        // No `.wabk` file of any kind may remain, not even one for the media that does exist.
        for (File stored : app.getFilesDir().listFiles()) {
            assertFalse(stored.getName(), stored.getName().endsWith(".wabk"));
        }
    }
}
