package com.gallavio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.android.source.media.gallery.GalleryFragment;
import com.gallavio.android.work.media.refresh.RefreshWorker;
import com.gallavio.android.work.media.transfer.upload.UploadService;
import com.gallavio.network.NetworkStatusObserver;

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

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.Store;

/**
 * Against the cloud server's stand-in: a new user logs in from the launcher screen with the
 * stand-in's account, the gallery shows the two pictures uploaded earlier, and two device photos
 * shared to the app are backed up: the stand-in holds their bytes and lists them back.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    @After
    public void resetWorkManager() {
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void newUserSeesTheCloudAndBacksUpTwoPhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // On a device the manifest's startup provider sets WorkManager up; its work is run below
        // as WorkManager runs it.
        WorkManager.initialize(app, new androidx.work.Configuration.Builder().setExecutor(r -> { }).build());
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
        RecyclerView gallery = ScreenTestSupport.findView(ScreenTestSupport.findFragment(main, GalleryFragment.class).getView(), RecyclerView.class);

        // The refresh that the main screen asks for lists the pictures of the cloud.
        runRefresh(app, "SingleRefreshWork");
        assertTrue("gallery lists " + gallery.getAdapter().getItemCount(), ScreenTestSupport.waitFor(() -> gallery.getAdapter().getItemCount() == 2));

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
        Robolectric.buildActivity(AndroidReceiveShare.class, share).setup();
        ScreenTestSupport.waitFor(() -> Shadows.shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(UploadService.class, Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(ScreenTestSupport.waitFor(() -> cloud.account().items(false).size() == 4));
        File camera = new File(app.getExternalFilesDir(null), "DCIM/Camera");
        for (Store.Item item : cloud.account().items(false)) {
            if (item.name.startsWith("IMG_")) {
                assertArrayEquals(item.name, Files.readAllBytes(new File(camera, item.name).toPath()), item.bytes);
            }
        }

        // The next refresh finds them listed by the stand-in as the photos of the device.
        runRefresh(app, "PeriodicRefreshWork");
        assertTrue(ScreenTestSupport.waitFor(() -> gallery.getAdapter().getItemCount() == 4));
        assertEquals(4, gallery.getAdapter().getItemCount());
    }

    /**
     * Runs the refresh work of the given tag that the app has asked WorkManager for, with its
     * input, as WorkManager runs it (a work that fails is marked failed).
     */
    private static void runRefresh(Application app, String tag) throws Exception {
        WorkInfo enqueued = null;
        for (int i = 0; i < 100 && enqueued == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag(tag).get()) {
                if (work.getState() == WorkInfo.State.ENQUEUED) enqueued = work;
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
