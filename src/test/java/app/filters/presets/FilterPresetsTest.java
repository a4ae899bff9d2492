/*
 * Runs each preset filter from FilterPresets over a tiny bitmap of known pixels and checks what
 * comes out, channel by channel. The photo helper builds a one-row bitmap so pixel x holds the
 * x-th colour given. Each test calls one of the create methods and then processFilter, and reads
 * the returned bitmap. Curve outputs are checked through near, which allows one level either way.
 * Exact checks are kept for values that must not move at all.
 */
package app.filters.presets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The photo editor's preset filters: each preset's curves move a photo's tones the way the preset means. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterPresetsTest {

    /**
     * Builds a bitmap one pixel high with one ARGB_8888 pixel per colour, so getPixel(i, 0) on a
     * result reads the pixel made from colours[i].
     */
    private static Bitmap photo(int... colours) {
        Bitmap b = Bitmap.createBitmap(colours.length, 1, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < colours.length; i++) {
            b.setPixel(i, 0, colours[i]);
        }
        return b;
    }

    /**
     * Makes an opaque grey with all three channels equal, so any change to one channel alone shows
     * as a tint.
     */
    private static int grey(int v) {
        return Color.rgb(v, v, v);
    }

    /**
     * Passes when the actual value is within one level of the expected one; for 23, the values 22,
     * 23 and 24 all pass.
     */
    private static void near(int expected, int actual) {
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= 1);
    }

    @Test
    public void contrastPresetDeepensShadowsAndLiftsHighlights() {
        // Uses black, two mid greys, white and a grey of 150 at alpha 128, which together cover
        // both curve ends, a shadow, a highlight and partial transparency.
        Bitmap out = FilterPresets.createContrastFilter().processFilter(
                photo(grey(0), grey(69), grey(176), grey(255), Color.argb(128, 150, 150, 150)));
        // Black and white are checked exactly, because the curve ends must map to themselves.
        assertEquals(grey(0), out.getPixel(0, 0));
        near(23, Color.red(out.getPixel(1, 0)));
        near(23, Color.blue(out.getPixel(1, 0)));
        near(196, Color.green(out.getPixel(2, 0)));
        assertEquals(grey(255), out.getPixel(3, 0));
        // transparency is kept
        assertEquals(128, Color.alpha(out.getPixel(4, 0)));
        // The half-transparent grey keeps alpha 128, and its red moves from 150 to about 154.
        near(154, Color.red(out.getPixel(4, 0)));
    }

    @Test
    public void blueFadeTouchesOnlyTheBlueChannel() {
        // The second pixel already has blue at 255, the top of the blue curve.
        Bitmap out = FilterPresets.createBlueFadeFilter().processFilter(photo(grey(165), Color.rgb(10, 200, 255)));
        int faded = out.getPixel(0, 0);
        assertEquals(165, Color.red(faded));
        assertEquals(165, Color.green(faded));
        // Blue 165 fades to about 114 while red and green stay at 165.
        near(114, Color.blue(faded));
        // The whole colour comes back unchanged, because blue 255 maps to 255 and the other two
        // channels are not touched.
        assertEquals(Color.rgb(10, 200, 255), out.getPixel(1, 0));
    }

    @Test
    public void retroAndCrossProcessTintGreysAndKeepBlackAndWhite() {
        // Both presets get the same three greys, and the same loop checks each result.
        for (Bitmap out : new Bitmap[] {
                FilterPresets.createRetroFilter().processFilter(photo(grey(0), grey(149), grey(255))),
                FilterPresets.createCrossProcessFilter().processFilter(photo(grey(0), grey(149), grey(255)))}) {
            assertEquals(grey(0), out.getPixel(0, 0));
            assertEquals(grey(255), out.getPixel(2, 0));
            int mid = out.getPixel(1, 0);
            // Tinted means the three channels of the mid grey are no longer all equal.
            assertTrue("not tinted: " + Integer.toHexString(mid),
                    Color.red(mid) != Color.green(mid) || Color.green(mid) != Color.blue(mid));
        }
        // retro: the darker master curve, then blue lifted most of the three
        int retro = FilterPresets.createRetroFilter().processFilter(photo(grey(149))).getPixel(0, 0);
        // Grey 149 comes out ordered blue above green above red, yet blue still ends below 149.
        assertTrue(Integer.toHexString(retro), Color.blue(retro) > Color.green(retro));
        assertTrue(Integer.toHexString(retro), Color.green(retro) > Color.red(retro));
        assertTrue(Integer.toHexString(retro), Color.blue(retro) < 149);
    }

    @Test
    public void softGlowRedCurveThenBrightens() {
        int out = FilterPresets.createSoftGlowFilter().processFilter(photo(grey(117))).getPixel(0, 0);
        // red dropped by its curve (117 to 41) and all lifted by the brightness step
        assertTrue(Integer.toHexString(out), Color.red(out) < Color.green(out));
        // Green and blue match, since only red goes through its own curve before the common
        // brightness step.
        assertEquals(Color.green(out), Color.blue(out));
        assertTrue(Integer.toHexString(out), Color.green(out) > 117);
    }
}
