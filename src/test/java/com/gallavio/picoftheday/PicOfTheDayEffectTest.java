package com.gallavio.picoftheday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The picture of the day: its effect vignettes and sepia-tones the photo, and a local picture is fresh for one day. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PicOfTheDayEffectTest {

    @Test
    public void effectDarkensTheEdgesAndTonesThePictureSepia() {
        Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 60));

        Bitmap out = new FilterFactory().buildFilterChain().processFilter(photo);

        assertEquals(20, out.getWidth());
        // the vignette takes the top-left edge to black, then the overlay adds the sepia tint
        assertEquals(Color.rgb(112, 66, 20), out.getPixel(0, 0));
        int centre = out.getPixel(10, 10);
        assertEquals(255, Color.alpha(centre));
        assertTrue("centre " + Integer.toHexString(centre), Color.red(centre) > 112 + 100);
        // grey before the tint: the channels stand apart by the tint alone
        assertEquals(46, Color.red(centre) - Color.green(centre));
        assertEquals(46, Color.green(centre) - Color.blue(centre));
        assertTrue(Color.red(out.getPixel(2, 2)) < Color.red(centre));
    }

    @Test
    public void localPictureGoesStaleAfterADayAndRemoteOnesAlwaysAre() {
        long now = System.currentTimeMillis();
        PicOfTheDay fresh = new PicOfTheDay("potd.jpg", new MergedProvider(5L, null), "THE_ONLY_FILTER_WE_LIKE",
                now - 60_000, now - 86_400_000L * 30, false, false, null);
        assertTrue(fresh.isLocal());
        assertFalse(fresh.isStale());
        assertTrue(fresh.isNew());

        PicOfTheDay old = new PicOfTheDay("potd.jpg", new MergedProvider(5L, null), "THE_ONLY_FILTER_WE_LIKE",
                now - 86_400_000L - 60_000, 0, true, false, null);
        assertTrue(old.isStale());
        assertFalse(old.isNew());

        PicOfTheDay remote = new PicOfTheDay(null, new MergedProvider(null, 77L), null, now, 0, false, false, "server");
        assertFalse(remote.isLocal());
        assertTrue(remote.isStale());

        // the same picture with another effect is another image
        assertEquals(fresh.computeImageUniqueHash(), old.computeImageUniqueHash());
        assertNotEquals(fresh.computeImageUniqueHash(),
                new PicOfTheDay("potd.jpg", new MergedProvider(5L, null), "OTHER", now, 0, false, false, null)
                        .computeImageUniqueHash());
    }
}
