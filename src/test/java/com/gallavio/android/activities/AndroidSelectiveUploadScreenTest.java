package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.android.source.media.gallery.SelectiveUploadGalleryFragment;
import com.gallavio.android.work.media.transfer.upload.UploadService;
import app.db.SourceContext;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.folders.TestSapiServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/** Selective upload from the main screen's upload item: the user picks two of the device's photos and taps upload, and both reach the server. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSelectiveUploadScreenTest {

    @Rule
    public final TestSapiServer server = TestSapiServer.signedIn();

    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void stop() {
        Controller.getInstance().getUploadManager().clearAll();
        screens.forEach(screen -> screen.pause().stop().destroy());
    }

    private <T extends android.app.Activity> T open(ActivityController<T> screen) {
        screens.add(screen);
        return screen.setup().get();
    }

    @Test
    public void twoPickedPhotosAreUploaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.answers.put("/sapi/features", "{\"responsetime\":" + System.currentTimeMillis() + ",\"data\":{\"features\":[]}}");
        ScreenTestSupport.uploadsOnWifi(server);
        ScreenTestSupport.scanCameraPictures(context, "IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg");
        // They were taken out of the backup: the gallery keeps them as the device's items that are not backed up.
        Controller.getInstance().getUploadManager().clearAll();
        SourceContext gallery = Controller.getInstance().getContentStore().getSourceById(2048);
        Table table = gallery.getTable();
        table.open();
        RecordCursor items = table.query();
        while (items.hasMoreElements()) {
            MediaMetadataUtils.removeFromDigitalLife(items.nextElement(), table, gallery.getDataTable());
        }
        items.close();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        AndroidMainScreen main = open(Robolectric.buildActivity(AndroidMainScreen.class, new Intent(context, AndroidMainScreen.class)));

        // The user taps the upload item of the gallery, picks two photos and taps upload.
        main.handleMenuItem(R.id.menuid_fullsource_upload);
        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        TestSapiServer.waitFor(() -> application.peekNextStartedActivity() != null);
        AndroidSelectiveUploadScreen screen = open(Robolectric.buildActivity(AndroidSelectiveUploadScreen.class,
                application.getNextStartedActivity()));
        SelectiveUploadGalleryFragment page = ScreenTestSupport.findFragment(screen, SelectiveUploadGalleryFragment.class);
        RecyclerView list = ScreenTestSupport.findView(page.getView(), RecyclerView.class);
        TestSapiServer.waitFor(() -> list.getAdapter().getItemCount() == 3);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        List<MediaBaseThumbnailView> thumbnails = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            MediaBaseThumbnailView thumbnail = ScreenTestSupport.findView(list.getChildAt(i), MediaBaseThumbnailView.class);
            if (thumbnail != null) thumbnails.add(thumbnail);
        }
        thumbnails.get(0).performClick();
        thumbnails.get(1).performClick();
        screen.getActionMode().getMenu().performIdentifierAction(R.id.menuid_selectiveupload_upload, 0);

        // The upload queue starts the upload service, which sends both.
        TestSapiServer.waitFor(() -> application.peekNextStartedService() != null);
        Robolectric.buildService(UploadService.class, application.getNextStartedService()).create().startCommand(0, 1);
        TestSapiServer.waitFor(() -> Controller.getInstance().getUploadManager().pendingItems().blockingFirst().isEmpty());
        assertEquals(2, server.uploadedNames().size());
        assertEquals(2, server.uploadedNames().stream().distinct().count());
    }
}
