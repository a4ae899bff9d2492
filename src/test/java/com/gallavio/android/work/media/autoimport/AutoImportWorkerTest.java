package com.gallavio.android.work.media.autoimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.provider.MediaStore;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.android.work.HeldWork;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.folders.TestSapiServer;
import com.gallavio.platform.PlatformLocator;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The auto import that new photos trigger, run a moment after they were taken: it imports them into the gallery, ends in success and arms the photos' trigger again. */
@RunWith(RobolectricTestRunner.class)
public class AutoImportWorkerTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @After
    public void release() {
        HeldWork.release();
    }

    private static List<WorkInfo> imagesTrigger(Application app) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag("AutoImportWork" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get();
    }

    private static int galleryItems() {
        Table gallery = Controller.getInstance().getContentStore().getSource(2048).getTable();
        try {
            gallery.open();
            RecordCursor items = gallery.query();
            try {
                int count = 0;
                for (; items.hasMoreElements(); items.nextElement()) {
                    count++;
                }
                return count;
            } finally {
                items.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void twoNewPhotosAreImportedAndTheTriggerIsArmedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HeldWork.hold(app);
        // The user has the automatic backup on.
        Controller.getInstance().getConfiguration().setAutomaticImportItems(true);
        // As the app's start arms the media triggers (AppInitializer), and its log-in marks the time that the
        // import takes new photos from (LoginController).
        PlatformLocator.getAutoImportScheduler().onMembersChanged();
        PlatformLocator.getAutoImportScheduler().onFamilyLoaded();
        // Arming cancels the trigger that the app's own start may have armed already.
        List<WorkInfo> armed = imagesTrigger(app).stream().filter(work -> work.getState() == WorkInfo.State.ENQUEUED)
                .collect(Collectors.toList());
        assertEquals(1, armed.size());

        DeviceMediaStore.install();
        // A few seconds later the camera takes two photos; their trigger runs the import a moment after, as on a phone.
        Thread.sleep(3_000L);
        long now = System.currentTimeMillis();
        ContentValues camera = new ContentValues();
        camera.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/");
        app.getContentResolver().update(DeviceMediaStore.insertCameraPicture(app, "first.jpg", now - 2_000L), camera, null, null);
        app.getContentResolver().update(DeviceMediaStore.insertCameraPicture(app, "second.jpg", now - 1_000L), camera, null, null);
        assertEquals(ListenableWorker.Result.success(), HeldWork.run(app, armed.get(0)));

        ScreenTestSupport.waitFor(() -> galleryItems() == 2);
        assertEquals(2, galleryItems());
        List<WorkInfo> rearmed = imagesTrigger(app);
        assertTrue(rearmed.toString(), rearmed.stream().anyMatch(work -> work.getState() == WorkInfo.State.ENQUEUED
                && !work.getId().equals(armed.get(0).getId())));
    }

    @Test
    public void aPhotoStillBeingWrittenMakesTheImportRetry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HeldWork.hold(app);
        Controller.getInstance().getConfiguration().setAutomaticImportItems(true);
        PlatformLocator.getAutoImportScheduler().onMembersChanged();
        PlatformLocator.getAutoImportScheduler().onFamilyLoaded();
        WorkInfo armed = imagesTrigger(app).stream().filter(work -> work.getState() == WorkInfo.State.ENQUEUED).findFirst().get();

        // A moment later the camera starts a photo: its row is there, its bytes are not written yet.
        DeviceMediaStore.install();
        Thread.sleep(2_000L);
        ContentValues writing = new ContentValues();
        writing.put(MediaStore.MediaColumns.SIZE, 0);
        app.getContentResolver().update(DeviceMediaStore.insertCameraPicture(app, "third.jpg", System.currentTimeMillis()), writing, null, null);
        // The import waits for it: the work asks to run again.
        assertEquals(ListenableWorker.Result.retry(), HeldWork.run(app, armed));
    }
}
