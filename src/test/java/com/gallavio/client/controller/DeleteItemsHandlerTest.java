package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.db.SourceContext;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidOpenCollectionScreen;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.android.source.media.gallery.GalleryCloudTest;
import com.gallavio.android.work.HeldWork;
import com.gallavio.client.source.Label;
import com.gallavio.picoftheday.StoredPicture;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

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
        Context context = RuntimeEnvironment.getApplication();
        HeldWork.hold(context);
        ScreenTestSupport.signIn();
        StoredPicture.remove();
        // IMG_0001.jpg taken last: the gallery lists it first
        ScreenTestSupport.scanCameraPictures(context, "IMG_0002.jpg", "IMG_0001.jpg");
        ScreenTestSupport.markUploaded("IMG_0001.jpg", "1001");
        ScreenTestSupport.markUploaded("IMG_0002.jpg", "1002");
        Label album = ScreenTestSupport.storeAlbum("L1", "Holiday", 1001, 1002);
        Controller controller = Controller.getInstance();
        SourceContext gallery = controller.getContentStore().getSourceById(2048);

        // the card of the picture of the day and the two pictures; the user taps the first picture, which opens
        AndroidOpenCollectionScreen screen = Robolectric.buildActivity(AndroidOpenCollectionScreen.class,
                ScreenTestSupport.tapFirstGalleryItem(context, 3)).setup().get();
        assertTrue(ScreenTestSupport.waitFor(() -> screen.getPreviewFragment() != null));
        assertEquals(GalleryCloudTest.find(gallery.getTable(), "IMG_0001.jpg").getKey(), screen.getPreviewFragment().getArguments().getLong("item_id"));
        // Delete in its menu; the dialog asks, and the user confirms
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(Shadows.shadowOf(screen).getOptionsMenu().findItem(R.id.menuid_delete).isVisible());
        assertTrue(Shadows.shadowOf(screen).clickMenuItem(R.id.menuid_delete));
        assertTrue(ScreenTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete 1 item from this device?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Delete", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the delete, on its own thread, drops the picture (only on the device: its content is not marked uploaded)
        assertTrue(ScreenTestSupport.waitFor(() -> GalleryCloudTest.find(gallery.getTable(), "IMG_0001.jpg") == null));

        assertEquals(List.of("1002"), controller.getLabels().getStore().findItemGuidsByLabelId(album.getId()));
    }
}
