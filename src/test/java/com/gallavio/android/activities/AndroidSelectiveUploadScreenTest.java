package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.android.source.media.gallery.SelectiveUploadGalleryFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.Table;
import com.gallavio.network.NetworkStatusObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.Store;

/**
 * Selective upload from the main screen's upload item, against the cloud server's stand-in: after the custom backup
 * choice (two photos backed up by hand, automatic backup off) the camera takes two more; the gallery's page lists
 * them alone, and the two picked and uploaded reach the stand-in. Music's upload item opens the same for the songs of
 * the device that are not backed up.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidSelectiveUploadScreenTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void stop() {
        Controller.getInstance().getUploadManager().clearAll();
        screens.forEach(screen -> screen.pause().stop().destroy());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        screens.add(screen);
        return screen.setup().get();
    }

    /** Signs demo in on the stand-in, on a Wi-Fi network, with the device's media store in place. */
    private ShadowApplication signInOnWifi(Context context) throws Exception {
        cloud.signIn(Store.USER, Store.PASSWORD);
        Shadows.shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkStatusObserver.getInstance().refresh();
        DeviceMediaStore.install();
        return Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void photosTakenWithAutomaticBackupOffArePickedAndUploaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowApplication application = signInOnWifi(context);
        DeviceMediaStore.insertCameraPicture(context, "IMG_A.jpg", 1_600_000_000_000L);
        DeviceMediaStore.insertCameraPicture(context, "IMG_B.jpg", 1_600_000_100_000L);

        // The backup choice after log-in: custom, whose manual backup uploads both photos; automatic backup is off.
        Activity select = open(SelectDeviceBackupScreen.class, ScreenTestSupport.screenIntent(Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID));
        select.findViewById(R.id.select_device_backup_option_custom).performClick();
        select.findViewById(R.id.fragment_select_device_backup_continue_button).performClick();
        ShadowActivity.IntentForResult manual = Shadows.shadowOf(select).getNextStartedActivityForResult();
        Activity backup = open(ManualBackupActivity.class, manual.intent);
        ScreenTestSupport.uploadBothCameraPictures(backup);
        Shadows.shadowOf(select).receiveResult(manual.intent, Activity.RESULT_OK, Shadows.shadowOf(backup).getResultIntent());
        assertTrue(ScreenTestSupport.uploadsRun(() -> cloud.account().items(false).size() == 2 && uploadsDone()));
        assertFalse(Controller.getInstance().getConfiguration().isAutomaticImportEnabled());

        // The camera takes two more photos.
        DeviceMediaStore.insertCameraPicture(context, "IMG_C.jpg", 1_600_000_200_000L);
        DeviceMediaStore.insertCameraPicture(context, "IMG_D.jpg", 1_600_000_300_000L);
        application.clearNextStartedActivities();
        AndroidMainScreen main = open(AndroidMainScreen.class, new Intent(context, AndroidMainScreen.class));

        // The user taps the upload item of the gallery: its page lists the two new photos alone.
        main.handleMenuItem(R.id.menuid_fullsource_upload);
        assertTrue(ScreenTestSupport.waitFor(() -> application.peekNextStartedActivity() != null));
        AndroidSelectiveUploadScreen screen = open(AndroidSelectiveUploadScreen.class, application.getNextStartedActivity());
        SelectiveUploadGalleryFragment page = ScreenTestSupport.findFragment(screen, SelectiveUploadGalleryFragment.class);
        RecyclerView list = ScreenTestSupport.findView(page.getView(), RecyclerView.class);
        ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        List<MediaBaseThumbnailView> thumbnails = new ArrayList<>();
        List<String> listed = new ArrayList<>();
        Table table = Controller.getInstance().getContentStore().getSourceById(2048).getDataTable();
        for (int i = 0; i < list.getChildCount(); i++) {
            MediaBaseThumbnailView thumbnail = ScreenTestSupport.findView(list.getChildAt(i), MediaBaseThumbnailView.class);
            if (thumbnail != null) {
                thumbnails.add(thumbnail);
                listed.add(MediaMetadataUtils.getName(MediaMetadataUtils.findItem(thumbnail.getItemId(), table)));
            }
        }
        TextView loading = ScreenTestSupport.findText(page.getView(), context.getString(R.string.loading_string));
        assertTrue(loading == null || !loading.isShown());
        assertEquals(Arrays.asList("IMG_C.jpg", "IMG_D.jpg"), listed.stream().sorted().collect(Collectors.toList()));
        thumbnails.forEach(View::performClick);
        application.clearStartedServices();
        screen.getActionMode().getMenu().performIdentifierAction(R.id.menuid_selectiveupload_upload, 0);
        assertTrue(ScreenTestSupport.uploadsRun(() -> cloud.account().items(false).size() == 4 && uploadsDone()));
        assertEquals(Arrays.asList("IMG_A.jpg", "IMG_B.jpg", "IMG_C.jpg", "IMG_D.jpg"), names());
    }

    @Test
    public void musicUploadItemListsTheSongsNotBackedUpAndUploadsThePickedOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowApplication application = signInOnWifi(context);
        DeviceMediaStore.insertAudio(context, "100MEDIA", "Song.mp3", 1_600_000_000_000L);
        DeviceMediaStore.insertAudio(context, "100MEDIA", "Tune.mp3", 1_600_000_100_000L);
        MusicScreen music = SourcePagerScreensTest.openFromSideMenu(R.id.menuid_mainscreen_music, MusicScreen.class);

        // The user taps Music's upload item and, with nothing picked, upload: the screen closes, nothing is sent.
        AndroidSelectiveUploadScreen screen = openMusicUpload(music, application);
        screen.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(R.id.menuid_selectiveupload_upload));
        assertTrue(ScreenTestSupport.waitFor(screen::isFinishing));

        // Again: both songs are still listed; picked and uploaded, both reach the stand-in.
        screen = openMusicUpload(music, application);
        assertTrue(cloud.account().items(false).isEmpty());
        RecyclerView list = ScreenTestSupport.findView(screen.findViewById(android.R.id.content), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            ScreenTestSupport.findView(list.getChildAt(i), MediaBaseThumbnailView.class).performClick();
        }
        screen.getActionMode().getMenu().performIdentifierAction(R.id.menuid_selectiveupload_upload, 0);
        assertTrue(ScreenTestSupport.uploadsRun(() -> cloud.account().items(false).size() == 2 && uploadsDone()));
        assertEquals(Arrays.asList("Song.mp3", "Tune.mp3"), names());
    }

    /**
     * Taps the upload item of the music screen and opens the selective upload that it starts, once it lists the two songs
     * and its scan of the device (the page's loading state) is over.
     */
    private AndroidSelectiveUploadScreen openMusicUpload(MusicScreen music, ShadowApplication application) throws Exception {
        ((androidx.appcompat.widget.Toolbar) music.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuid_fullsource_upload, 0);
        assertTrue(ScreenTestSupport.waitFor(() -> application.peekNextStartedActivity() != null));
        AndroidSelectiveUploadScreen screen = open(AndroidSelectiveUploadScreen.class, application.getNextStartedActivity());
        com.gallavio.android.music.SelectiveUploadScreen page = ScreenTestSupport.findFragment(screen, com.gallavio.android.music.SelectiveUploadScreen.class);
        java.lang.reflect.Field loading = page.getClass().getDeclaredField("loading");
        loading.setAccessible(true);
        RecyclerView list = ScreenTestSupport.findView(page.getView(), RecyclerView.class);
        assertTrue(ScreenTestSupport.waitFor(() -> {
            try {
                return list.getAdapter().getItemCount() == 2 && !loading.getBoolean(page);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }));
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return screen;
    }

    /**
     * The upload queue is empty: each upload's validation check is over, so that no run of the upload service that
     * is still checking takes up the uploads that follow (of this test with a second run, or of the next test once
     * this test's app is signed out).
     */
    private static boolean uploadsDone() {
        return Controller.getInstance().getUploadManager().pendingItems().blockingFirst().isEmpty();
    }

    private List<String> names() {
        return cloud.account().items(false).stream().map(item -> item.name).sorted().collect(Collectors.toList());
    }
}
