/*
 * Reaches the open-collection screen as a user does. The test builds the main screen and lays out
 * the gallery's RecyclerView so its rows exist, clicks a thumbnail, and builds the activity from
 * the intent the main screen started. The first test checks that a picture holder shows the tapped
 * item. The second adds two device videos and two cloud videos, refreshes through the real
 * RefreshWorker, and opens each of the four in turn. For cloud items it goes through offline, a
 * mobile-data confirmation and the download service before checking the viewer intent's bytes. The
 * videos map holds the expected bytes and is drained one entry per item; network() switches the
 * shadowed connectivity and refreshes the observer.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import bd.com.robi.mydrive.R;

import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.android.source.media.gallery.GalleryFragment;
import com.gallavio.android.work.media.refresh.RefreshWorker;
import com.gallavio.android.work.media.transfer.download.DownloadService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.network.NetworkStatusObserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/**
 * Opening an item: the screen that a tap in the gallery starts pages through the gallery and shows the tapped picture;
 * a tap on a video's page plays it in the video player, a cloud video once it is downloaded (on mobile data once
 * the user lets it).
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidOpenCollectionScreenTest {

    /**
     * The rule supplies the cloud server that the second test signs in to and stores its items in.
     */
    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    @Test
    public void showsTheTappedPicture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        ScreenTestSupport.scanCameraPictures(context, "IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg");
        AndroidMainScreen main = Robolectric.buildActivity(AndroidMainScreen.class, new Intent(context, AndroidMainScreen.class)).setup().get();
        RecyclerView list = ScreenTestSupport.findView(ScreenTestSupport.findFragment(main, GalleryFragment.class).getView(), RecyclerView.class);
        assertTrue(ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3));
        // Without measure and layout the RecyclerView creates no child views, and
        // findViewByPosition would return null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // Position 2 is the third row. The expected id is read from this view, not assumed, since
        // the app decides the gallery order.
        MediaBaseThumbnailView third = ScreenTestSupport.findView(list.getLayoutManager().findViewByPosition(2), MediaBaseThumbnailView.class);
        third.performClick();
        // The click may start the activity later, so the test polls with peek, which leaves the
        // intent queued for the get below.
        ScreenTestSupport.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();

        AndroidOpenCollectionScreen screen = Robolectric.buildActivity(AndroidOpenCollectionScreen.class, open).setup().get();
        // The preview fragment is set only after the screen has loaded, so the test polls for it.
        ScreenTestSupport.waitFor(() -> screen.getPreviewFragment() != null);

        assertFalse(screen.isFinishing());
        assertTrue(screen.getPreviewFragment() instanceof PictureSourceHolderFragment);
        // The fragment's "item_id" argument must equal the id of the tapped thumbnail.
        assertEquals(third.getItemId().longValue(), screen.getPreviewFragment().getArguments().getLong("item_id"));
    }

    @Test
    public void tappedVideoPlaysFromThePhoneAtOnceAndFromTheCloudOnceDownloaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        cloud.signIn(Store.USER, Store.PASSWORD);
        // The test starts on Wi-Fi so that the scan, the refresh and the taps run online; each
        // loop pass ends back on Wi-Fi.
        network(context, ConnectivityManager.TYPE_WIFI);
        // The camera's two videos, taken before the gallery's scan.
        DeviceMediaStore.install();
        Map<String, byte[]> videos = new HashMap<>();
        // Starting value for the capture times; each file adds 100000 ms. The phone videos get
        // +100000 and +200000, and the cloud videos +300000 and +400000, so no two share a time.
        long taken = 1_600_000_000_000L;
        for (String name : new String[] {"VID_0001.mp4", "VID_0002.mp4"}) {
            // The contents include the file name, so every item's bytes differ and the final
            // comparison can tell which file the viewer got.
            videos.put(name, ("the phone's " + name).getBytes(StandardCharsets.UTF_8));
            DeviceMediaStore.insertCameraVideo(context, name, videos.get(name), taken += 100_000L);
        }
        MediaScannerOptions options = new MediaScannerOptions();
        options.isEnabled = true;
        // blockingAwait makes the scan finish before the cloud items are added and the worker
        // runs.
        Controller.getInstance().getContentStore().getSource(2048).getScanner().scan(options).blockingAwait();
        // Two videos of the cloud, which the gallery's refresh, as the refresh work runs it, lists.
        for (String name : new String[] {"Cloud_Video_One.mp4", "Cloud_Video_Two.mp4"}) {
            videos.put(name, ("the cloud's " + name).getBytes(StandardCharsets.UTF_8));
            cloud.store().addItem(cloud.account(), name, "video/mp4", videos.get(name), taken += 100_000L);
        }
        Data data = new Data.Builder().putIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS", new int[] {2048}).build();
        // The parameters are built by hand with Runnable::run as the executor, so the worker is
        // created and doWork runs on the test thread without WorkManager scheduling anything.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), data, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        ((Worker) WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(context, RefreshWorker.class.getName(), params)).doWork();

        AndroidMainScreen main = Robolectric.buildActivity(AndroidMainScreen.class, new Intent(context, AndroidMainScreen.class)).setup().get();
        RecyclerView list = ScreenTestSupport.findView(ScreenTestSupport.findFragment(main, GalleryFragment.class).getView(), RecyclerView.class);
        // Four rows are expected: the two scanned videos and the two the refresh listed.
        assertTrue(ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 4));
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // The two flags make the offline and mobile-data paths run only for the first cloud video;
        // the second goes straight to its download.
        boolean offlineTried = false;
        boolean mobileTried = false;
        for (int i = 0; i < 4; i++) {
            ScreenTestSupport.findView(list.getLayoutManager().findViewByPosition(i), MediaBaseThumbnailView.class).performClick();
            ScreenTestSupport.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
            AndroidOpenCollectionScreen screen = Robolectric.buildActivity(AndroidOpenCollectionScreen.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
            assertTrue(ScreenTestSupport.waitFor(() -> screen.getPreviewFragment() instanceof VideoPlayerFragment));
            VideoPlayerFragment page = (VideoPlayerFragment) screen.getPreviewFragment();
            // The name read from the source's table must equal a key of videos exactly, because it
            // is used both to pick the cloud path and to remove the expected bytes.
            String name = MediaMetadataUtils.getName(MediaMetadataUtils.findItem(page.getItemId(), Controller.getInstance().getContentStore().getSource(2048).getTable()));
            boolean inTheCloud = name.startsWith("Cloud");
            if (inTheCloud && !offlineTried) {
                // Offline, the tap says that there is no connection, and nothing is fetched or played.
                network(context, null);
                ShadowToast.reset();
                page.getView().findViewById(R.id.openitem_image).performClick();
                assertTrue(ScreenTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
                assertEquals(Controller.getInstance().getCoreServices().lookup("no_connection_toast"), ShadowToast.getTextOfLatestToast());
                // startedDownload drains the started-service queue, so this null check also
                // discards the services started by earlier steps.
                assertNull(startedDownload(application));
                assertNull(Shadows.shadowOf(screen).peekNextStartedActivity());
                // On mobile data the app asks first; the user lets it come.
                network(context, ConnectivityManager.TYPE_MOBILE);
                offlineTried = true;
            }
            // Resetting toasts here makes the showedToast check below see only this tap's toasts.
            ShadowToast.reset();
            page.getView().findViewById(R.id.openitem_image).performClick();
            if (inTheCloud) {
                // The download service that the tap starts, run as the OS runs it, brings the video from the stand-in.
                if (!mobileTried) {
                    String question = Controller.getInstance().getCoreServices().lookup("dialog_network_usage_warning_question_download");
                    // Waits until the latest dialog is both showing and carrying the looked-up
                    // question, so a different dialog cannot satisfy the wait.
                    assertTrue(ScreenTestSupport.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                            && question.equals(String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()))));
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    mobileTried = true;
                }
                Intent[] download = new Intent[1];
                assertTrue(ScreenTestSupport.waitFor(() -> (download[0] = startedDownload(application)) != null));
                // startCommand(0, 1) passes flags 0 and start id 1, running the download once on
                // the test thread before the viewer is awaited.
                Robolectric.buildService(DownloadService.class, download[0]).create().startCommand(0, 1);
            }
            // Online, nothing says that there is no connection.
            assertFalse(ShadowToast.showedToast(Controller.getInstance().getCoreServices().lookup("no_connection_toast")));
            // The item's name is the failure message, showing which of the four items never
            // reached the viewer.
            assertTrue(name, ScreenTestSupport.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null));
            Intent viewer = Shadows.shadowOf(screen).getNextStartedActivity();
            // The test switches back to Wi-Fi right after the viewer is taken, so the next item
            // starts online.
            network(context, ConnectivityManager.TYPE_WIFI);
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals("video/mp4", viewer.getType());
            // The video on the phone: the camera's file, or the copy that the download put there.
            try (InputStream in = context.getContentResolver().openInputStream(viewer.getData())) {
                // remove returns the expected bytes and drops the entry. Opening the same item
                // twice would compare against null and fail.
                assertArrayEquals(name + " " + viewer.getData(), videos.remove(name), in.readAllBytes());
            }
        }
        // Both the offline path and the mobile-data confirmation must have run for at least one
        // cloud video.
        assertTrue(offlineTried && mobileTried);
        // An empty map means every one of the four videos was opened and matched exactly once.
        assertTrue(videos.isEmpty());
    }

    /** The download service's start among the services started since the last look (the backup's uploads are others), or null. */
    private static Intent startedDownload(ShadowApplication application) {
        // Each call takes a service off the queue, so non-download starts are consumed and
        // skipped, and the loop ends when the queue returns null.
        for (Intent started; (started = application.getNextStartedService()) != null; ) {
            if (DownloadService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** The device on a network of the given type, or with none. */
    private static void network(Context context, Integer type) {
        // A connected NetworkInfo of the given type becomes the active network; a null type leaves
        // no active network.
        Shadows.shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type != null ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The observer is told to re-read connectivity, so the app sees the change made to the
        // shadow above.
        NetworkStatusObserver.getInstance().refresh();
    }
}
