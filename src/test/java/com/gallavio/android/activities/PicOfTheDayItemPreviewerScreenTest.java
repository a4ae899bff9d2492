/*
 * Stores a remote picture of the day through the repository, saves a blue 40×30 bitmap under a
 * cache key built from that picture's hash, then opens the previewer screen and polls until its
 * image view holds a drawable. The shown bitmap is checked by width and by a pixel's colour. The
 * "go to date" menu action must then finish the screen with RESULT_OK. The hook removing the
 * stored picture runs on both sides of the test, so no run starts from another's picture.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import app.di.ServiceFactory;
import bd.com.robi.mydrive.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.picoftheday.MergedProvider;
import com.gallavio.picoftheday.PicOfTheDay;
import com.gallavio.picoftheday.StoredPicture;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** The remote picture of the day in full: the screen shows the stored picture, and "go to date" closes it with OK. */
@RunWith(RobolectricTestRunner.class)
public class PicOfTheDayItemPreviewerScreenTest {

    /** The controller's store outlives the test's application: the stored picture is removed. */
    @Before
    @After
    public void removeTheStoredPicture() {
        StoredPicture.remove();
    }

    @Test
    public void showsTheStoredPictureAndGoesToItsDate() throws Exception {
        PicOfTheDay pic = new PicOfTheDay(null, new MergedProvider(null, 42L), null,
                System.currentTimeMillis(), 1_600_000_000_000L, false, false, null);
        ServiceFactory.createPicOfTheDayRepository().mergeAndStore(pic);
        // what the worker saves once it has loaded the server's picture
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // The key is the fixed prefix plus the picture's unique hash; the screen only shows this
        // bitmap if it reads the same key, otherwise the view stays empty and the wait below runs
        // out.
        Controller.getInstance().getUtils().saveBitmap(
                "PicOfTheDayBitmapCache_FILE_CACHE_KEY" + pic.computeImageUniqueHash(), bitmap);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicOfTheDayItemPreviewerScreen.class);
        ActivityController<PicOfTheDayItemPreviewerScreen> controller =
                Robolectric.buildActivity(PicOfTheDayItemPreviewerScreen.class, intent).setup();
        PicOfTheDayItemPreviewerScreen screen = controller.get();
        // The screen's content root is expected to hold the image view as its first child; the
        // cast fails if anything else sits there.
        ImageView view = (ImageView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Up to 100 rounds of a 50 ms sleep and a one-second looper idle, about 5 s of real
        // waiting, while the bitmap is loaded off the main thread and posted back.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        // Thresholds rather than an exact Color.BLUE match let small changes in colour values
        // through while still telling blue from other colours.
        assertTrue(Color.blue(shown.getPixel(5, 5)) > 200 && Color.red(shown.getPixel(5, 5)) < 50);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_pic_of_the_day_go_to_date));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
    }
}
