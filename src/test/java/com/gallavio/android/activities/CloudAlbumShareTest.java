package com.gallavio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import bd.com.robi.mydrive.R;

import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.android.source.media.gallery.GalleryFragment;
import com.gallavio.android.work.HeldWork;
import com.gallavio.android.work.label.LabelAddItemsWorker;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.scanner.MediaScannerOptions;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.Store;

/**
 * Against the cloud server's stand-in: the user makes an album of two backed-up photos and a video in
 * the albums tab, opens it from the list at once and shares it by link; another user, signed up on
 * the stand-in's page, opens the link's web address, is sent on to the app, joins the album and
 * plays its video, which is downloaded to his phone first.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAlbumShareTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    @After
    public void release() {
        HeldWork.release();
    }

    /** The album work that the app has asked WorkManager for, or null. */
    private static WorkInfo enqueued(Application app) {
        try {
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(LabelAddItemsWorker.class.getName()).get();
            return work.isEmpty() ? null : work.get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void newAlbumOpensFromTheListAndIsJoinedFromItsWebLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HeldWork.hold(app);
        Store.Account alice = cloud.store().createAccount("alice", "secret", "alice@example.test");
        alice.firstName = "Alice";
        alice.lastName = "Lee";
        // Two camera photos and a video, backed up earlier: the stand-in holds them under the ids the gallery keeps.
        ScreenTestSupport.scanCameraPictures(app, "IMG_0001.jpg", "IMG_0002.jpg");
        byte[] video = "the camera's video".getBytes(StandardCharsets.UTF_8);
        DeviceMediaStore.insertCameraVideo(app, "VID_0003.mp4", video, 1_600_000_200_000L);
        MediaScannerOptions scan = new MediaScannerOptions();
        scan.isEnabled = true;
        Controller.getInstance().getContentStore().getSource(2048).getScanner().scan(scan).blockingAwait();
        for (String name : new String[] {"IMG_0001.jpg", "IMG_0002.jpg", "VID_0003.mp4"}) {
            byte[] bytes = Files.readAllBytes(new File(app.getExternalFilesDir(null), "DCIM/Camera/" + name).toPath());
            String type = name.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
            ScreenTestSupport.markUploaded(name, String.valueOf(cloud.store().addItem(alice, name, type, bytes, 1_600_000_000_000L).id));
        }
        cloud.signIn("alice", "secret");

        // In the albums tab the user makes an album named "Holiday" and picks the two photos for it.
        AndroidMainScreen main = Robolectric.buildActivity(AndroidMainScreen.class, new Intent(app, AndroidMainScreen.class)).setup().get();
        main.findViewById(R.id.navigation_bar_album).performClick();
        assertTrue(ScreenTestSupport.waitFor(() -> ScreenTestSupport.findFragment(main, LabelsFragment.class) != null));
        LabelsFragment albums = ScreenTestSupport.findFragment(main, LabelsFragment.class);
        assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.menuid_label_create));
        AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.alert_dialog_edit_text)).setText("Holiday");
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent pick = Shadows.shadowOf(main).getNextStartedActivity();
        AndroidPickItemsFromSource picker = Robolectric.buildActivity(AndroidPickItemsFromSource.class, pick).setup().get();
        RecyclerView photos = ScreenTestSupport.findView(picker.findViewById(android.R.id.content), RecyclerView.class);
        assertTrue(ScreenTestSupport.waitFor(() -> photos.getAdapter().getItemCount() == 3));
        photos.measure(1080, 1920);
        photos.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 3; i++) {
            ScreenTestSupport.findView(photos.getChildAt(i), MediaBaseThumbnailView.class).performClick();
        }
        assertTrue(Shadows.shadowOf(picker).clickMenuItem(R.id.menuid_selectpicture_confirm));
        Shadows.shadowOf(main).receiveResult(pick, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        WorkInfo[] work = new WorkInfo[1];
        assertTrue(ScreenTestSupport.waitFor(() -> (work[0] = enqueued(app)) != null));
        assertEquals(ListenableWorker.Result.success(), HeldWork.run(app, work[0]));

        // The albums tab lists it at once, and a tap opens it with its two photos and its header.
        TextView[] row = new TextView[1];
        assertTrue(ScreenTestSupport.waitFor(() -> (row[0] = ScreenTestSupport.findText(albums.getView(), "Holiday")) != null));
        ScreenTestSupport.tap(row[0]);
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        ActivityController<AndroidAlbumView> opened = Robolectric.buildActivity(AndroidAlbumView.class, open);
        opened.get().setTheme(R.style.AppTheme_NoActionBar);
        AndroidAlbumView screen = opened.setup().get();
        assertEquals("Holiday", String.valueOf(screen.getTitle()));
        assertTrue(ScreenTestSupport.waitFor(() -> ScreenTestSupport.findText(screen.getWindow().getDecorView(), "3 items · private") != null));
        RecyclerView grid = ScreenTestSupport.findView(ScreenTestSupport.findFragment(screen, GalleryFragment.class).getView(), RecyclerView.class);
        assertTrue(ScreenTestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 3));

        // The user shares it by link from the album screen and lets the others add their photos.
        Shadows.shadowOf(screen).clickMenuItem(R.id.menu_label_get_link);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ScreenTestSupport.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null));
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String server = Controller.getInstance().getConfiguration().getBrowserUrl();
        assertTrue(link, link.startsWith(server + "/client-action/label/join/"));
        assertTrue(ScreenTestSupport.waitFor(() -> Controller.getInstance().getLabels().getLabelById(open.getLongExtra("_label", -1)).isCollaborative()));

        // Another user signs up on the stand-in's page and, on a new app, opens the link: the page
        // sends the phone on to the app, whose splash screen takes it; the user joins and sees the photos.
        ScreenTestSupport.freshApp();
        HttpURLConnection signUp = (HttpURLConnection) new URL(server + "/signup").openConnection();
        signUp.setRequestMethod("POST");
        signUp.setDoOutput(true);
        signUp.getOutputStream().write("username=bob&password=secret1&email=bob%40example.test".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, signUp.getResponseCode());
        // He has introduced himself (his profile has a name), so the join is offered at once.
        cloud.store().account("bob").firstName = "Bob";
        cloud.store().account("bob").lastName = "Ray";
        cloud.signIn("bob", "secret1");
        HttpURLConnection web = (HttpURLConnection) new URL(link).openConnection();
        web.setInstanceFollowRedirects(false);
        assertEquals(302, web.getResponseCode());
        String appLink = web.getHeaderField("Location");
        assertEquals("omh-v2:/" + link.substring(server.length()), appLink);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
        assertEquals(AndroidSplashScreen.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        AndroidSplashScreen splash = Robolectric.buildActivity(AndroidSplashScreen.class, view).setup().get();
        AndroidMainScreen bobsMain = Robolectric.buildActivity(AndroidMainScreen.class, NextScreen.of(splash)).setup().get();
        SharedLabelScreen join = Robolectric.buildActivity(SharedLabelScreen.class, NextScreen.of(bobsMain)).setup().get();
        ShadowLooper.idleMainLooper();
        ScreenTestSupport.tap(ScreenTestSupport.findText(join.findViewById(android.R.id.content),
                Controller.getInstance().getCoreServices().lookup("label_accept_join")));
        Intent shared = NextScreen.named(AndroidAlbumCollectionScreen.class);
        AndroidAlbumCollectionScreen album = Robolectric.buildActivity(AndroidAlbumCollectionScreen.class, shared).setup().get();
        assertEquals("Holiday", String.valueOf(album.getTitle()));
        RecyclerView items = ScreenTestSupport.findView(album.findViewById(android.R.id.content), RecyclerView.class);
        assertTrue(ScreenTestSupport.waitFor(() -> items.getAdapter().getItemCount() == 3));

        // He taps the video and, on its page, the video: he lets it come over mobile data, it is downloaded to his
        // phone and plays there.
        items.measure(1080, 1920);
        items.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
        ScreenTestSupport.findView(items.getChildAt(0), MediaBaseThumbnailView.class).performClick();
        Intent preview = NextScreen.named(AndroidCollectionMediaItemPreview.class);
        AndroidCollectionMediaItemPreview page = Robolectric.buildActivity(AndroidCollectionMediaItemPreview.class, preview).setup().get();
        assertTrue(ScreenTestSupport.waitFor(() -> page.getPreviewFragment() instanceof CollectionVideoPreviewFragment));
        page.getPreviewFragment().getView().findViewById(R.id.openitem_image).performClick();
        AlertDialog mobileData = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(mobileData.isShowing());
        mobileData.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ScreenTestSupport.waitFor(() -> Shadows.shadowOf(page).peekNextStartedActivity() != null));
        Intent viewer = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertTrue(viewer.getType(), viewer.getType().startsWith("video/"));
        try (InputStream in = app.getContentResolver().openInputStream(viewer.getData())) {
            assertArrayEquals(video, in.readAllBytes());
        }
    }
}
