package com.gallavio.ui.whatsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.di.ServiceFactory;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.android.activities.CloudServerRule;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.android.source.SQLSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.whatsapp.backup.BackupResultState;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** The WhatsApp restore: the user picks a chats backup on the restore screen, and the chats and media come back into the WhatsApp folders. */
@RunWith(RobolectricTestRunner.class)
public class WhatsAppRestoreTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    private static void write(File f, String content) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds of background work. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return condition.getAsBoolean();
    }

    /** The app's database outlives each test: the backups stored in the files source, and their uploads, are dropped after it. */
    @After
    public void dropStoredBackups() {
        ((SQLSourcePlugin) Controller.getInstance().getContentStore().getSource(256)).reset();
        Controller.getInstance().getUploadManager().clearAll();
    }

    /** The WhatsApp page's backup, confirmed over mobile data, until its screen ends with the completed message. */
    private static void backUp(WhatsAppScreen page) throws InterruptedException {
        page.findViewById(R.id.snapshot_backup).performClick();
        WhatsAppActionScreen backup = Robolectric.buildActivity(WhatsAppActionScreen.class,
                shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(backup::isFinishing));
        assertEquals(Controller.getInstance().getCoreServices().lookup("whatsapp_backup_completed"), ShadowToast.getTextOfLatestToast());
    }

    /** The picker that the restore opens lists the chats backups; the user taps the one of this name and confirms. */
    private static void pickBackup(WhatsAppActionScreen screen, String name) throws InterruptedException {
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AndroidPickItemsFromSource.class.getName(), pick.getComponent().getClassName());
        AndroidPickItemsFromSource picker = Robolectric.buildActivity(AndroidPickItemsFromSource.class, pick).setup().get();
        RecyclerView list = ScreenTestSupport.findView(picker.findViewById(android.R.id.content), RecyclerView.class);
        assertTrue(await(() -> list.getAdapter().getItemCount() == 1));
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
        ScreenTestSupport.tap(ScreenTestSupport.findText(list, name));
        assertTrue(shadowOf(picker).clickMenuItem(R.id.menuid_selectpicture_confirm));
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The bytes of the backup file that the row of this name points at. */
    private static byte[] backupFile(String name, com.gallavio.client.storage.Table table) {
        StorageRecord row = MediaMetadataUtils.findItemByName(name, table);
        try {
            return Files.readAllBytes(new File(row.getText(row.getColumnIndex("item_path")).substring(7)).toPath());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void restoringThePickedBackupBringsBackChatsAndMedia() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File whatsApp = new File(Environment.getExternalStorageDirectory(), "WhatsApp");
        File database = new File(whatsApp, "Databases/msgstore.db.crypt14");
        File picture = new File(whatsApp, "Media/WhatsApp Images/IMG-20261201-WA0001.jpg");
        write(database, "chats");
        write(picture, "picture");
        assertEquals(BackupResultState.Completed,
                ServiceFactory.createWhatsAppBackupEngine(app).performBackup(false).blockingGet().getState());
        String chats = null;
        for (String name : app.getFilesDir().list()) {
            if (name.endsWith(".chats.wabk")) {
                chats = name;
            }
        }
        deleteTree(whatsApp);

        ActivityController<WhatsAppActionScreen> ac = Robolectric.buildActivity(WhatsAppActionScreen.class,
                WhatsAppActionScreen.ActionScreenBuilder.forRestore().build(app)).setup();
        WhatsAppActionScreen screen = ac.get();
        screen.findViewById(R.id.whatsapp_action_restore_start_button).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        pickBackup(screen, chats);

        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(app.getString(R.string.whatsapp_restore_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("chats", new String(Files.readAllBytes(database.toPath()), "UTF-8"));
        assertEquals("picture", new String(Files.readAllBytes(picture.toPath()), "UTF-8"));
    }

    /**
     * Against the stand-in: the backup of the WhatsApp page, confirmed over mobile data, is uploaded by the upload
     * service; a backup made after the chats changed and a picture came is uploaded again; the WhatsApp folder is
     * lost and the restore of the page brings back both databases and the media.
     */
    @Test
    public void theUploadedBackupIsRestoredWithItsMedia() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // WorkManager as the manifest's startup provider sets it up on a device (the upload queue schedules its wake-up).
        androidx.work.Configuration work = new androidx.work.Configuration.Builder().setExecutor(r -> { }).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, work, new WorkManagerTaskExecutor(work.getTaskExecutor())));
        cloud.signIn(Store.USER, Store.PASSWORD);
        // The device's media provider, which files the downloaded backups in Downloads.
        DeviceMediaStore.install();
        File whatsApp = new File(Environment.getExternalStorageDirectory(), "WhatsApp");
        File[] files = {new File(whatsApp, "Databases/msgstore.db.crypt14"), new File(whatsApp, "Databases/msgstore-2026-12-09.1.db.crypt14"),
                new File(whatsApp, "Media/WhatsApp Images/IMG-20261210-WA0007.jpg"), new File(whatsApp, "Media/WhatsApp Voice Notes/PTT-20261210-WA0002.opus")};
        for (File f : files) {
            write(f, f.getName());
        }

        WhatsAppScreen page = Robolectric.buildActivity(WhatsAppScreen.class, WhatsAppScreenDescriptor.create().build(app)).setup().get();
        backUp(page);

        // The upload queue starts the upload service, which sends both backups to the stand-in.
        assertTrue(ScreenTestSupport.uploadsRun(() -> cloud.account().items(false).size() == 2));
        com.gallavio.client.storage.Table table = Controller.getInstance().getContentStore().getSourceById(256).getTable();
        String chats = null;
        for (Store.Item uploaded : cloud.account().items(false)) {
            StorageRecord row = MediaMetadataUtils.findItemByName(uploaded.name, table);
            assertEquals(uploaded.name, String.valueOf(uploaded.id), row.getText(row.getColumnIndex("guid")));
            chats = uploaded.name.endsWith(".chats.wabk") ? uploaded.name : chats;
        }
        // A second backup of the unchanged folder keeps both uploaded backups.
        backUp(page);
        for (Store.Item uploaded : cloud.account().items(false)) {
            StorageRecord row = MediaMetadataUtils.findItemByName(uploaded.name, table);
            assertEquals(uploaded.name, String.valueOf(uploaded.id), row == null ? null : row.getText(row.getColumnIndex("guid")));
        }
        // The chats change and a picture comes (an hour ago): the next backup's zips reach the stand-in as it made them.
        files = new File[] {files[0], files[1], files[2], files[3], new File(whatsApp, "Media/WhatsApp Images/IMG-20261211-WA0008.jpg")};
        String chatsNow = "msgstore.db.crypt14, and the chats of a day more";
        write(files[0], chatsNow);
        write(files[4], files[4].getName());
        files[4].setLastModified(System.currentTimeMillis() - 3600_000L);
        backUp(page);
        // (The upload service of the first run is still there, so the wait is for the zips themselves, which the
        // backup queues after its toast.)
        assertTrue(ScreenTestSupport.uploadsRun(() -> Controller.getInstance().getUploadManager().pendingItems().blockingFirst().isEmpty()
                && cloud.account().items(false).stream().allMatch(uploaded -> Arrays.equals(uploaded.bytes, backupFile(uploaded.name, table)))));
        for (Store.Item uploaded : cloud.account().items(false)) {
            StorageRecord row = MediaMetadataUtils.findItemByName(uploaded.name, table);
            assertArrayEquals(uploaded.name, backupFile(uploaded.name, table), uploaded.bytes);
        }
        deleteTree(whatsApp);

        page.findViewById(R.id.snapshot_restore).performClick();
        WhatsAppActionScreen screen = Robolectric.buildActivity(WhatsAppActionScreen.class,
                shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
        screen.findViewById(R.id.whatsapp_action_restore_start_button).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        pickBackup(screen, chats);
        assertTrue(await(screen::isFinishing));
        assertEquals(app.getString(R.string.whatsapp_restore_completed), ShadowToast.getTextOfLatestToast());
        for (File f : files) {
            assertEquals(f == files[0] ? chatsNow : f.getName(), new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
    }
}
