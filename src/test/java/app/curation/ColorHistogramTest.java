/*
 * Checks ColorHistogram on small pixel arrays. buildHistogram counts pixels into a given number of
 * bins, by luminance for grayscale input or per channel for colour input. normalizeHistogram then
 * folds the counts into fewer bins whose values add up to one.
 */
package app.curation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The curation's picture histograms: pixels binned by luminance or by channel, then merged and normalised. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorHistogramTest {

    @Test
    public void grayscaleBinsByLuminanceAndColourKeepsTheBusiestChannel() {
        int[] pixels = {Color.BLACK, Color.WHITE, Color.WHITE, Color.rgb(160, 160, 160)};
        // With 4 bins, each bin spans 64 levels. Black falls in bin 0, the gray of 160 in bin 2
        // (160 / 64 = 2), and both whites in bin 3, which gives {1, 0, 1, 2}.
        assertArrayEquals(new int[] {1, 0, 1, 2}, ColorHistogram.buildHistogram(pixels, 4, true));

        // red channel: 255 255 0 -> bins 3 3 0; green: 0 0 0 -> bin 0 x3; blue: 0 0 255 -> 0 0 3
        int[] colours = {Color.RED, Color.RED, Color.BLUE};
        // The expected array is the larger count in each bin across the three channels: bin 0
        // takes green's 3, and bin 3 takes red's 2.
        assertArrayEquals(new int[] {3, 0, 0, 2}, ColorHistogram.buildHistogram(colours, 4, false));
    }

    @Test
    public void normalizingMergesNeighbourBinsIntoFractions() {
        // The eight counts add up to 20 and are merged in pairs, giving 4, 4, 2 and 10. Dividing
        // by 20 gives 0.2, 0.2, 0.1 and 0.5.
        float[] n = ColorHistogram.normalizeHistogram(new int[] {1, 3, 0, 4, 2, 0, 0, 10}, 4);
        assertArrayEquals(new float[] {0.2f, 0.2f, 0.1f, 0.5f}, n, 1e-6f);
        // Whatever the merged values are, they must add up to one.
        float sum = 0;
        for (float f : n) {
            sum += f;
        }
        assertEquals(1f, sum, 1e-6f);
    }
}
