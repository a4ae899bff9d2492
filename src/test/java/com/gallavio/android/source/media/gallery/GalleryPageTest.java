package com.gallavio.android.source.media.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidOpenCollectionScreen;
import com.gallavio.android.activities.PicOfTheDayItemPreviewerScreen;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.android.media2.DeviceMediaStore;
import com.gallavio.android.media2.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.folders.TestSapiServer;
import com.gallavio.picoftheday.MergedProvider;
import com.gallavio.picoftheday.PicOfTheDay;
import com.gallavio.picoftheday.StoredPicture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The gallery page of the main screen: a signed-in user sees the pictures that the media scan found on the device, and a tap opens one; the picture of the day opens it as its card, and "go to date" scrolls to the device picture taken nearest its day. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPageTest {

    @Rule
    public final TestRule freshApp = ScreenTestSupport.freshAppAndSignOut();

    @Test
    public void mainScreenListsTheScannedPicturesAndATapOpensOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenTestSupport.signIn();
        // A picture of the day that an earlier test stored would be the card in place of one made of these pictures.
        StoredPicture.remove();
        ScreenTestSupport.scanCameraPictures(context, "IMG_0001.jpg", "IMG_0002.jpg");

        // the card of the picture of the day, made of one of them, and the two pictures
        Intent open = ScreenTestSupport.tapFirstGalleryItem(context, 3);

        assertNotNull(open);
        assertEquals(AndroidOpenCollectionScreen.class.getName(), open.getComponent().getClassName());
        assertEquals(2048, open.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0));
    }

    @Test
    @Config(qualifiers = "w320dp-h160dp")
    public void theServersPictureOfTheDayIsTheCardAndGoToDateScrollsToTheNearestPicture() throws Exception {
        long day = 1_600_000_000_000L;
        Context context = RuntimeEnvironment.getApplication();
        StoredPicture.remove();
        try (TestSapiServer server = new TestSapiServer()) {
            server.signIn();
            server.answer("/sapi/media/picoftheday?get", 200, "{\"success\":\"true\",\"data\":{\"media\":[{\"id\":42,"
                    + "\"name\":\"sunset.jpg\",\"mediatype\":\"picture\",\"creationdate\":" + day + ",\"origin\":{\"name\":\"potd\"}}]}}");
            // the image that the daily work cached for the server's picture
            Controller.getInstance().getUtils().saveBitmap("PicOfTheDayBitmapCache_FILE_CACHE_KEY"
                    + new PicOfTheDay(null, new MergedProvider(null, 42L), null, 0L, day, false, false, null).computeImageUniqueHash(),
                    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
            DeviceMediaStore.install();
            long[] taken = {day - 20 * 3_600_000L, day + 3_600_000L, day + 30 * 3_600_000L};
            for (int i = 0; i < taken.length; i++) {
                DeviceMediaStore.insertCameraPicture(context, "IMG_000" + i + ".jpg", taken[i]);
            }
            MediaScannerOptions options = new MediaScannerOptions();
            options.isEnabled = true;
            Controller.getInstance().getContentStore().getSource(2048).getScanner().scan(options).blockingAwait();

            // a finger's taps: the screen is in touch mode (no focused card for the grid's reloads to scroll back to)
            InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
            AndroidMainScreen main = Robolectric.buildActivity(AndroidMainScreen.class, new Intent(context, AndroidMainScreen.class)).setup().get();
            RecyclerView list = ScreenTestSupport.findView(ScreenTestSupport.findFragment(main, GalleryFragment.class).getView(), RecyclerView.class);
            // the card and the three pictures
            assertTrue(ScreenTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 4));
            View card = list.findViewById(R.id.pic_of_the_day_cover);
            assertEquals(0, list.getChildAdapterPosition(list.findContainingItemView(card)));
            MediaBaseThumbnailView cover = ScreenTestSupport.findView(card, MediaBaseThumbnailView.class);
            // the card shows the picture's image
            assertEquals(40, ((BitmapDrawable) ((ImageView) cover.findViewById(R.id.picturethumb_imgcover)).getDrawable()).getBitmap().getWidth());

            ScreenTestSupport.tap(cover);
            ShadowActivity.IntentForResult preview = Shadows.shadowOf(main).getNextStartedActivityForResult();
            assertEquals(PicOfTheDayItemPreviewerScreen.class.getName(), preview.intent.getComponent().getClassName());
            // "go to date" closes the preview with OK
            Shadows.shadowOf(main).receiveResult(preview.intent, Activity.RESULT_OK, null);
            Object nearest = MediaMetadataUtils.findAllItems("name", "IMG_0001.jpg",
                    Controller.getInstance().getContentStore().getSource(2048).getTable()).get(0).getKey();
            int position = 0;
            while (!nearest.equals(list.getAdapter().getItemId(position))) {
                position++;
            }
            int nearestPosition = position;
            // the screen is short: the picture comes to its top
            assertTrue(ScreenTestSupport.waitFor(() -> {
                View shown = list.getLayoutManager().findViewByPosition(nearestPosition);
                return shown != null && shown.getTop() >= 0 && shown.getTop() < list.getHeight() / 4;
            }));
        } finally {
            StoredPicture.remove();
        }
    }
}
