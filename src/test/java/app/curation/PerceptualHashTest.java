/*
 * Hashes 32x32 bitmaps split into two flat halves. It checks that PerceptualHash gives the same
 * bytes for the same picture, different bytes for its mirror image, and at least one set bit.
 */
package app.curation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The curation's near-duplicate check: alike pictures hash alike, unlike ones apart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PerceptualHashTest {

    /**
     * Fills columns 0 to 15 with the left colour and columns 16 to 31 with the right colour.
     */
    private static Bitmap halves(int left, int right) {
        Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(left);
        c.drawRect(0, 0, 16, 32, p);
        p.setColor(right);
        c.drawRect(16, 0, 32, 32, p);
        return b;
    }

    @Test
    public void samePictureHashesAlikeAndMirroredOneApart() throws Exception {
        PerceptualHash hash = new PerceptualHash();
        byte[] a = hash.computeHash(halves(Color.BLACK, Color.WHITE));
        // Two separately drawn but identical bitmaps must give equal arrays.
        assertArrayEquals(a, hash.computeHash(halves(Color.BLACK, Color.WHITE)));
        byte[] mirrored = hash.computeHash(halves(Color.WHITE, Color.BLACK));
        // Swapping the halves keeps the same colours but must change the hash.
        assertFalse(Arrays.equals(a, mirrored));
        // At least one nonzero byte must be present, so a hash that returns no bits fails the
        // test.
        boolean anyBit = false;
        for (byte x : a) {
            anyBit |= x != 0;
        }
        assertTrue(anyBit);
    }
}
