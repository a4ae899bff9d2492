package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;

import app.db.SourceContext;

import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.android.source.media.gallery.GalleryCloudTest;
import com.gallavio.android.work.HeldWork;
import com.gallavio.client.source.Label;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Deleting items of the gallery takes them out of their albums, and only them. */
@RunWith(RobolectricTestRunner.class)
public class DeleteItemsHandlerTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @After
    public void release() {
        HeldWork.release();
    }

    @Test
    public void deletingOnePictureOfAnAlbumKeepsTheOtherInIt() throws Exception {
        HeldWork.hold(RuntimeEnvironment.getApplication());
        ScreenTestSupport.scanCameraPictures(RuntimeEnvironment.getApplication(), "IMG_0001.jpg", "IMG_0002.jpg");
        ScreenTestSupport.markUploaded("IMG_0001.jpg", "1001");
        ScreenTestSupport.markUploaded("IMG_0002.jpg", "1002");
        Label album = ScreenTestSupport.storeAlbum("L1", "Holiday", 1001, 1002);
        Controller controller = Controller.getInstance();
        SourceContext gallery = controller.getContentStore().getSourceById(2048);

        new DeleteItemsHandler(gallery, controller).deleteItems(List.of((Long) GalleryCloudTest.find(gallery.getTable(), "IMG_0001.jpg").getKey()));

        assertEquals(List.of("1002"), controller.getLabels().getStore().findItemGuidsByLabelId(album.getId()));
    }
}
