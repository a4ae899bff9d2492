package com.gallavio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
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
import com.gallavio.android.work.label.LabelRemoveShareWorker;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.scanner.MediaScannerOptions;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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
 * plays its video, which is downloaded to his phone first; he saves two of its photos to his phone from
 * the album's selection. The album reads shared after a refresh and a new sign-in, until the user
 * stops the sharing from its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAlbumShareTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    @After
    public void release() {
        HeldWork.release();
    }

    /** The album work of the worker that the app has asked WorkManager for, or null. */
    private static WorkInfo enqueued(Application app, Class<?> worker) {
        try {
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get();
            return work.isEmpty() ? null : work.get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The periodic refresh of the gallery and the albums, as the refresh work runs it. */
    private static void refresh() throws Exception {
        Future<Boolean> refresh = Executors.newSingleThreadExecutor().submit(() -> Controller.getInstance().getRefreshTrigger()
                .refresh(true, List.of(Controller.getInstance().getContentStore().getSourceById(256))));
        assertTrue(ScreenTestSupport.waitFor(refresh::isDone));
    }

    /** A tap on the album's row in the albums tab opens it: its screen, once its header reads its three items and the state. */
    private static AndroidAlbumView openAlbum(Application app, LabelsFragment albums, String state) throws InterruptedException {
        TextView[] row = new TextView[1];
        assertTrue(ScreenTestSupport.waitFor(() -> (row[0] = ScreenTestSupport.findText(albums.getView(), "Holiday")) != null));
        ScreenTestSupport.tap(row[0]);
        ActivityController<AndroidAlbumView> opened = Robolectric.buildActivity(AndroidAlbumView.class, Shadows.shadowOf(app).getNextStartedActivity());
        opened.get().setTheme(R.style.AppTheme_NoActionBar);
        AndroidAlbumView screen = opened.setup().get();
        assertEquals("Holiday", String.valueOf(screen.getTitle()));
        assertTrue(state, ScreenTestSupport.waitFor(() -> ScreenTestSupport.findText(screen.getWindow().getDecorView(), "3 items · " + state) != null));
        return screen;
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

        // In the albums tab the user makes an album named "Holiday" and picks the three items for it.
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
        assertTrue(ScreenTestSupport.waitFor(() -> (work[0] = enqueued(app, LabelAddItemsWorker.class)) != null));
        assertEquals(ListenableWorker.Result.success(), HeldWork.run(app, work[0]));

        // The albums tab lists it at once, and a tap opens it with its three items and its header.
        AndroidAlbumView screen = openAlbum(app, albums, "private");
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
        assertTrue(ScreenTestSupport.waitFor(() -> Controller.getInstance().getLabels().getLabelById(screen.getIntent().getLongExtra("_label", -1)).isCollaborative()));
        // The periodic refresh reads the album from the stand-in again: opened anew, it still reads shared.
        refresh();
        openAlbum(app, albums, "shared by you");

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

        // Back on the album he long-presses one picture, taps the other and downloads both over mobile data: they
        // are moved from the download folder into his pictures folder, with the stand-in's bytes.
        ScreenTestSupport.findView(items.getChildAt(1), MediaBaseThumbnailView.class).performLongClick();
        ScreenTestSupport.findView(items.getChildAt(2), MediaBaseThumbnailView.class).performClick();
        View bar = album.getWindow().getDecorView();
        assertTrue(ScreenTestSupport.waitFor(() -> ScreenTestSupport.findText(bar, "2 selected") != null));
        ArrayList<View> download = new ArrayList<>();
        bar.findViewsWithText(download, "Download", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        download.get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (Store.Item picture : cloud.store().account("alice").items(false)) {
            if (picture.mediaType.equals("video")) continue;
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), picture.name);
            File left = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), picture.name);
            assertTrue(picture.name, ScreenTestSupport.waitFor(() -> saved.exists() && !left.exists()));
            assertArrayEquals(picture.bytes, Files.readAllBytes(saved.toPath()));
        }

        // The owner signs in again on a new app: after the refresh the album still reads shared, and Stop sharing in its
        // menu ends the share on the stand-in (the member is taken out); the next refresh reads it private.
        ScreenTestSupport.freshApp();
        cloud.signIn("alice", "secret");
        refresh();
        AndroidMainScreen again = Robolectric.buildActivity(AndroidMainScreen.class, new Intent(app, AndroidMainScreen.class)).setup().get();
        again.findViewById(R.id.navigation_bar_album).performClick();
        assertTrue(ScreenTestSupport.waitFor(() -> ScreenTestSupport.findFragment(again, LabelsFragment.class) != null));
        LabelsFragment albumsAgain = ScreenTestSupport.findFragment(again, LabelsFragment.class);
        Menu menu = ((Toolbar) openAlbum(app, albumsAgain, "shared by you").findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_label_view_members).isVisible());
        assertTrue(menu.findItem(R.id.menu_label_remove_share).isVisible());
        menu.performIdentifierAction(R.id.menu_label_remove_share, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ScreenTestSupport.waitFor(() -> (work[0] = enqueued(app, LabelRemoveShareWorker.class)) != null));
        assertEquals(ListenableWorker.Result.success(), HeldWork.run(app, work[0]));
        assertTrue(cloud.store().account("bob").changesSince(0, "label").has("D"));
        refresh();
        openAlbum(app, albumsAgain, "private");
    }
}
