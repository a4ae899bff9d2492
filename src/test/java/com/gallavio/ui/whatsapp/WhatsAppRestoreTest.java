package com.gallavio.ui.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import app.di.ServiceFactory;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.android.source.SQLSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.whatsapp.backup.BackupResultState;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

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

/** The WhatsApp restore: the user picks a chats backup on the restore screen, and the chats and media come back into the WhatsApp folders. */
@RunWith(RobolectricTestRunner.class)
public class WhatsAppRestoreTest {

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

    /** The app's database outlives each test: the backups stored in the files source are dropped after it. */
    @After
    public void dropStoredBackups() {
        ((SQLSourcePlugin) Controller.getInstance().getContentStore().getSource(256)).reset();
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
        StorageRecord backup = MediaMetadataUtils.findItemByName(chats,
                Controller.getInstance().getContentStore().getSourceById(256).getTable());
        deleteTree(whatsApp);

        ActivityController<WhatsAppActionScreen> ac = Robolectric.buildActivity(WhatsAppActionScreen.class,
                WhatsAppActionScreen.ActionScreenBuilder.forRestore().build(app)).setup();
        WhatsAppActionScreen screen = ac.get();
        screen.findViewById(R.id.whatsapp_action_restore_start_button).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AndroidPickItemsFromSource.class.getName(), picker.getComponent().getClassName());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("AndroidPickItemsFromSource_itemIds", new long[] {backup.getId()}));

        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(app.getString(R.string.whatsapp_restore_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("chats", new String(Files.readAllBytes(database.toPath()), "UTF-8"));
        assertEquals("picture", new String(Files.readAllBytes(picture.toPath()), "UTF-8"));
    }
}
