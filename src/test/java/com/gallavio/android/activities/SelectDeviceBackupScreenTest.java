/*
 * Drives the backup choice screen under Robolectric against a signed-in test server and checks
 * three paths. In the first, the standard choice is followed by new camera photos that the
 * automatic import uploads. In the second, the standard choice is made while the storage quota
 * request returns an error. In the third, the custom choice hands off to the manual backup screen,
 * and its result moves on to the main screen. The tests share the controller singleton's upload
 * manager, which the after-method empties. Two of them swap RxJava's io scheduler for a trampoline
 * only around the steps whose background work must finish before the next step.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import app.di.ServiceFactory;

import bd.com.robi.mydrive.R;

import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.android.work.media.autoimport.AutoImportWorker;
import com.gallavio.client.controller.BackupModeSelectionCustomization;
import com.gallavio.client.controller.Controller;
import com.gallavio.folders.TestSapiServer;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * The backup choice after log-in: once the user picks the standard backup, the photos that the camera takes next are
 * backed up; "custom" opens the manual backup, whose upload of the picked pictures confirms the choice and leads on to
 * the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectDeviceBackupScreenTest {

    /**
     * Every test gets a server that already holds a signed-in user; the quota and upload requests
     * go to it, and its answers map and request log are what the assertions read.
     */
    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    @After
    public void stop() {
        // The upload manager belongs to the controller singleton, which outlives one test, so its
        // items are cleared here to keep one test's uploads out of the next test's pending list.
        Controller.getInstance().getUploadManager().clearAll();
    }

    @Test
    public void afterTheStandardBackupChoiceNewPhotosAreUploaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The quota answer reports an unlimited plan with nothing used, so the standard choice can
        // go ahead; the second test sends the same request an error instead.
        server.answers.put("/sapi/media?get-storage-space", "{\"data\":{\"nolimit\":true,\"used\":0,\"softdeleted\":0}}");
        ScreenTestSupport.uploadsOnWifi(server);
        // The camera pictures inserted later go into the media store installed here, which is
        // where the import worker reads them from.
        DeviceMediaStore.install();
        // As the log-in marks the time that the automatic import takes new photos from (LoginController).
        PlatformLocator.getAutoImportScheduler().onFamilyLoaded();

        // setup() takes the activity through create, start and resume, so the screen sends its
        // quota request at once, which the next line waits for.
        ActivityController<SelectDeviceBackupScreen> backupChoice = Robolectric.buildActivity(SelectDeviceBackupScreen.class,
                ScreenTestSupport.screenIntent(Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID)).setup();
        SelectDeviceBackupScreen screen = backupChoice.get();
        // The clicks below only make sense on a screen that already holds the storage answer, so
        // the test waits until the server has seen that request.
        TestSapiServer.waitFor(() -> server.asked("/sapi/media?get-storage-space"));
        // The first backup scan that the choice starts runs to its end before the camera takes its photos.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The application shadow records activities started from any context, including the main
        // screen started after the choice.
        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        try {
            screen.findViewById(R.id.select_device_backup_option_standard).performClick();
            screen.findViewById(R.id.fragment_select_device_backup_continue_button).performClick();
            // The move to the main screen can come from background work, so this polls with peek,
            // which leaves the intent in place for getNextStartedActivity to take below.
            TestSapiServer.waitFor(() -> application.peekNextStartedActivity() != null);
        } finally {
            // Resetting the handler in finally restores the default io scheduler even if a click
            // or the wait throws, so later code runs background work on real threads again.
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        assertEquals(AndroidMainScreen.class.getName(), application.getNextStartedActivity().getComponent().getClassName());
        // The choice screen is torn down before the photos appear, so the uploads that follow come
        // from the import worker alone.
        backupChoice.pause().stop().destroy();

        // A few seconds later the camera takes two photos; the media store's change starts the automatic import
        // a moment after, as on a phone.
        Thread.sleep(3_000L);
        // After the three-second sleep, photos dated two seconds back fall after the mark that
        // onFamilyLoaded set and before now: with now at T they are dated T−2000 and T−1000.
        long taken = System.currentTimeMillis() - 2_000;
        DeviceMediaStore.insertCameraPicture(context, "IMG_0101.jpg", taken);
        DeviceMediaStore.insertCameraPicture(context, "IMG_0102.jpg", taken + 1000);
        // The worker reads the collection to import from its input data under WORK_EXTRA_URI; here
        // that is the external images collection.
        Data data = new Data.Builder().putString("WORK_EXTRA_URI", MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()).build();
        // The parameters are built by hand with run attempt 0 and a direct executor
        // (Runnable::run). The worker is then created by class name and doWork runs synchronously
        // on the test thread, without WorkManager.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), data, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        ((Worker) WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(
                context, AutoImportWorker.class.getName(), params)).doWork();

        // The condition holds once the first emission of the pending items is empty, that is, once
        // both imported photos have left the upload queue.
        assertTrue(ScreenTestSupport.uploadsRun(() -> Controller.getInstance().getUploadManager().pendingItems().blockingFirst().isEmpty()));
        // The uploaded names are sorted first because the two uploads may reach the server in
        // either order.
        assertEquals(Arrays.asList("IMG_0101.jpg", "IMG_0102.jpg"), server.uploadedNames().stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void standardChosenWhileTheQuotaFailedIsNotStored() {
        // The quota request gets an error object instead of data, so the screen has no storage
        // answer when the user goes on.
        server.answers.put("/sapi/media?get-storage-space", "{\"error\":{\"code\":\"MED-1000\",\"message\":\"Server busy\"}}");
        // The customization object is queried for the backup mode after the clicks, to show
        // whether the standard choice was stored.
        BackupModeSelectionCustomization choice = ServiceFactory.createBackupModeSelectionCustomization(
                Controller.getInstance().getCustomization());
        // The quota request fails before the user goes on.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Under the trampoline, the quota request and its failure finish during setup, before the
        // clicks.
        try {
            Activity select = Robolectric.buildActivity(SelectDeviceBackupScreen.class,
                    ScreenTestSupport.screenIntent(Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID)).setup().get();
            select.findViewById(R.id.select_device_backup_option_standard).performClick();
            select.findViewById(R.id.fragment_select_device_backup_continue_button).performClick();
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }

        // No import mode was applied, so no choice is kept: the user stays on the screen to choose again.
        assertTrue(server.asked("/sapi/media?get-storage-space"));
        // NONE shows that the failed quota left no stored mode.
        assertEquals(SelectDeviceBackupViewState.BackupMode.NONE, choice.getBackupMode());
        // No activity was started, so the user remains on the choice screen.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void customOpensTheManualBackupWhoseUploadConfirmsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceMediaStore.install();
        // Two camera pictures 100 seconds apart give the manual backup something to pick.
        DeviceMediaStore.insertCameraPicture(context, "IMG_0001.jpg", 1_600_000_000_000L);
        DeviceMediaStore.insertCameraPicture(context, "IMG_0002.jpg", 1_600_000_100_000L);
        Activity select = Robolectric.buildActivity(SelectDeviceBackupScreen.class,
                ScreenTestSupport.screenIntent(Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID)).setup().get();

        select.findViewById(R.id.select_device_backup_option_custom).performClick();
        select.findViewById(R.id.fragment_select_device_backup_continue_button).performClick();
        // The custom choice starts the manual backup for a result, so it is read from this
        // activity's started-for-result list rather than from the application's started
        // activities.
        ShadowActivity.IntentForResult manual = Shadows.shadowOf(select).getNextStartedActivityForResult();
        assertEquals(ManualBackupActivity.class.getName(), manual.intent.getComponent().getClassName());

        // The user opens the camera folder, picks both pictures and uploads them.
        ManualBackupActivity backup = Robolectric.buildActivity(ManualBackupActivity.class, manual.intent).setup().get();
        // uploadBothCameraPictures does the picking and uploading; the two checks below show that
        // the screen ends with RESULT_OK and a count of 2.
        ScreenTestSupport.uploadBothCameraPictures(backup);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(backup).getResultCode());
        // The default 0 makes a missing count extra fail the assertion.
        assertEquals(2, Shadows.shadowOf(backup).getResultIntent().getIntExtra("RESULT_UPLOADED_ITEMS_COUNT", 0));

        // The manual backup's own result intent is delivered back to the choice screen, as it
        // would be when that screen returns.
        Shadows.shadowOf(select).receiveResult(manual.intent, Activity.RESULT_OK, Shadows.shadowOf(backup).getResultIntent());
        // The start of the main screen after the result may be delayed, so the test polls for it
        // before asserting.
        ScreenTestSupport.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(AndroidMainScreen.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
