package com.gallavio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.android.source.media.gallery.GalleryFragment;
import com.gallavio.android.work.media.refresh.RefreshWorker;
import com.gallavio.client.controller.Controller;
import com.gallavio.network.NetworkStatusObserver;
import com.gallavio.util.ItemFormatter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.Store;

/**
 * Against the cloud server's stand-in: a new user logs in from the launcher screen with the
 * stand-in's account, the gallery shows the two pictures uploaded earlier, and two device photos
 * shared to the app are backed up: the stand-in holds their bytes and lists them back. One is
 * deleted to the trash, and the account's storage tab shows what the stand-in's trash holds. Once
 * the uploads and their check are over, a photo shared next waits, as the upload notification says.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {

    /** The gallery's view type of the card of the picture of the day (PicOfTheDayAdapter). */
    private static final int PICTURE_OF_THE_DAY_CARD = 72;

    /** The id of the upload notification (UploadService). */
    private static final int UPLOADS = 987450;

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    @After
    public void resetWorkManager() {
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void newUserSeesTheCloudBacksUpTwoPhotosAndTrashesOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // On a device the manifest's startup provider sets WorkManager up as the process starts;
        // its work is run below as WorkManager runs it. This app gets its own (WorkManager.initialize
        // would give back the one that an earlier test's app made, holding that test's work).
        androidx.work.Configuration configuration = new androidx.work.Configuration.Builder().setExecutor(r -> { }).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        cloud.store().addItem(cloud.account(), "beach.jpg", "image/jpeg", jpeg(Color.RED), 1_500_000_000_000L);
        cloud.store().addItem(cloud.account(), "hills.jpg", "image/jpeg", jpeg(Color.BLUE), 1_500_000_100_000L);

        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        AndroidWelcomeScreen welcome = Robolectric.buildActivity(AndroidWelcomeScreen.class, NextScreen.named(AndroidWelcomeScreen.class)).setup().get();
        welcome.findViewById(R.id.welcomescreen_main_action).performClick();
        AndroidLoginScreen login = Robolectric.buildActivity(AndroidLoginScreen.class, NextScreen.named(AndroidLoginScreen.class)).setup().get();
        ((EditText) login.findViewById(R.id.loginscreen_lblusername)).setText(Store.USER);
        ((EditText) login.findViewById(R.id.account_password_entry)).setText(Store.PASSWORD);
        login.findViewById(R.id.loginscreen_btnlogin).performClick();
        AndroidEmailRequestScreen email = Robolectric.buildActivity(AndroidEmailRequestScreen.class, NextScreen.named(AndroidEmailRequestScreen.class)).setup().get();
        ((EditText) email.findViewById(R.id.emailrequestscreen_lblemail)).setText("demo@example.test");
        email.findViewById(R.id.emailrequestscreen_btncontinue).performClick();
        AndroidTermsOfServiceScreen terms = Robolectric.buildActivity(AndroidTermsOfServiceScreen.class, NextScreen.named(AndroidTermsOfServiceScreen.class)).setup().get();
        ((CheckBox) terms.findViewById(R.id.terms_and_conditions_intro_checkbox)).setChecked(true);
        terms.findViewById(R.id.terms_and_conditions_intro_continue).performClick();
        AndroidMainScreen main = Robolectric.buildActivity(AndroidMainScreen.class, NextScreen.named(AndroidMainScreen.class)).setup().get();

        // The refresh that the main screen asks for lists the pictures of the cloud.
        runRefresh(app, "SingleRefreshWork");
        assertTrue("gallery lists " + galleryItems(main), eventually(() -> galleryItems(main) == 2));

        // On Wi-Fi, the user shares two camera photos to the app: the upload service that the
        // queue starts sends them.
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkStatusObserver.getInstance().refresh();
        DeviceMediaStore.install();
        Uri first = DeviceMediaStore.insertCameraPicture(app, "IMG_0001.jpg", 1_600_000_000_000L);
        Uri second = DeviceMediaStore.insertCameraPicture(app, "IMG_0002.jpg", 1_600_000_100_000L);
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, AndroidReceiveShare.class).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(first, second)));
        AndroidReceiveShare receive = Robolectric.buildActivity(AndroidReceiveShare.class, share).setup().get();
        assertTrue(ScreenTestSupport.waitFor(receive::isFinishing));
        assertTrue(ScreenTestSupport.uploadsRun(() -> cloud.account().items(false).size() == 4));
        File camera = new File(app.getExternalFilesDir(null), "DCIM/Camera");
        for (Store.Item item : cloud.account().items(false)) {
            if (item.name.startsWith("IMG_")) {
                assertArrayEquals(item.name, Files.readAllBytes(new File(camera, item.name).toPath()), item.bytes);
            }
        }

        // The next refresh finds them listed by the stand-in as the photos of the device.
        runRefresh(app, "PeriodicRefreshWork");
        assertTrue("gallery lists " + galleryItems(main), eventually(() -> galleryItems(main) == 4));

        // The user opens the first picture and deletes it, confirming: it goes to the trash of
        // the stand-in.
        RecyclerView list = ScreenTestSupport.findView(ScreenTestSupport.findFragment(main, GalleryFragment.class).getView(), RecyclerView.class);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        int firstPicture = list.getAdapter().getItemViewType(0) == PICTURE_OF_THE_DAY_CARD ? 1 : 0;
        ScreenTestSupport.findView(list.findViewHolderForAdapterPosition(firstPicture).itemView, MediaBaseThumbnailView.class).performClick();
        assertTrue(ScreenTestSupport.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null));
        AndroidOpenCollectionScreen open = Robolectric.buildActivity(AndroidOpenCollectionScreen.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(ScreenTestSupport.waitFor(() -> open.getPreviewFragment() != null));
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        open.getPreviewFragment().onOptionsItemSelected(new RoboMenuItem(R.id.menuid_delete));
        assertTrue(ScreenTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(eventually(() -> cloud.account().items(true).size() == 1));

        // The storage tab of the account settings shows what the trash holds, as the stand-in counts it.
        String trash = app.getString(R.string.account_settings_storage_trash).replace("${N}", ItemFormatter.formatSize(cloud.account().used(true)));
        AndroidAccountSettingsScreen settings = Robolectric.buildActivity(AndroidAccountSettingsScreen.class,
                new Intent(app, AndroidAccountSettingsScreen.class).putExtra("TABID", 1)).setup().get();
        TextView shown = settings.findViewById(R.id.account_settings_storage_size_trash);
        assertTrue(String.valueOf(shown.getText()), eventually(() -> trash.contentEquals(shown.getText())));

        // The uploads and the server's check of them are over: their notification goes. One more photo is
        // shared and waits for the upload service, and the notification says so.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(eventually(() -> Controller.getInstance().getUploadManager().pendingItems().blockingFirst().isEmpty()
                && Shadows.shadowOf(notifications).getNotification(UPLOADS) == null));
        Uri third = DeviceMediaStore.insertCameraPicture(app, "IMG_0003.jpg", 1_600_000_200_000L);
        Robolectric.buildActivity(AndroidReceiveShare.class, new Intent(Intent.ACTION_SEND).setClass(app, AndroidReceiveShare.class)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, third)).setup();
        String waiting = app.getString(R.string.transferview_title_pending__upload);
        assertTrue(eventually(() -> Shadows.shadowOf(notifications).getNotification(UPLOADS) != null
                && waiting.contentEquals(Shadows.shadowOf(notifications).getNotification(UPLOADS).extras.getCharSequence(Notification.EXTRA_TITLE))));
        assertEquals("1 item pending", String.valueOf(Shadows.shadowOf(notifications).getNotification(UPLOADS).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /**
     * Runs the refresh work of the given tag that the app has asked WorkManager for, with its
     * input, as WorkManager runs it (a work that fails is marked failed).
     */
    static void runRefresh(Application app, String tag) throws Exception {
        WorkInfo enqueued = null;
        for (int i = 0; i < 100 && enqueued == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag(tag).get()) {
                // or started by WorkManager as its start reschedules unfinished work: its executor here runs nothing
                if (work.getState() == WorkInfo.State.ENQUEUED || work.getState() == WorkInfo.State.RUNNING) enqueued = work;
            }
        }
        String id = enqueued.getId().toString();
        Future<?> done = Executors.newSingleThreadExecutor().submit(() -> {
            Data input = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(id).input;
            WorkerParameters parameters = new WorkerParameters(UUID.fromString(id), input, Collections.singletonList(tag),
                    new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
            try {
                ((Worker) WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(app, RefreshWorker.class.getName(), parameters)).doWork();
            } catch (RuntimeException failed) {
                // WorkManager marks the work failed.
            }
            return null;
        });
        for (int i = 0; i < 300 && !done.isDone(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        done.get();
    }

    /**
     * How many pictures the gallery page of the main screen lists (its list is built anew as it
     * reloads), without the card of the picture of the day that the app makes from a device picture.
     */
    private static int galleryItems(AndroidMainScreen main) {
        GalleryFragment page = ScreenTestSupport.findFragment(main, GalleryFragment.class);
        RecyclerView list = page == null || page.getView() == null ? null : ScreenTestSupport.findView(page.getView(), RecyclerView.class);
        if (list == null || list.getAdapter() == null) return -1;
        int items = list.getAdapter().getItemCount();
        return items > 0 && list.getAdapter().getItemViewType(0) == PICTURE_OF_THE_DAY_CARD ? items - 1 : items;
    }

    /**
     * Runs the main looper's tasks one at a time until the condition holds between two of them
     * (the gallery reloads its list as pictures come), for up to half a minute of background work.
     */
    private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (main.isIdle()) {
                Thread.sleep(20);
            } else {
                main.runOneTask();
            }
        }
        return condition.getAsBoolean();
    }

    private static byte[] jpeg(Color color) throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 40, 30);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
