/*
 * Checks CurveBuilder.toLookupTable. The identity curve must give a table within 1 of each index,
 * and a lifted curve must hit its end points exactly. A contrast S-curve must pass near its inner
 * points, stay below the diagonal in the shadows and above it in the highlights, and keep every
 * entry in 0 to 255. Fewer than two points, or null, must be rejected.
 */
package app.filters.curve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The photo filters' tone curves: control points become a 256-entry lookup table through the points. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CurveBuilderTest {

    @Test
    public void curvesPassThroughTheirPoints() {
        int[] identity = CurveBuilder.toLookupTable(new ControlPoint[] {
                new ControlPoint(0, 0), new ControlPoint(255, 255)});
        // One entry for each input level from 0 to 255.
        assertEquals(256, identity.length);
        for (int i = 0; i < 256; i++) {
            // A difference of 1 is allowed for rounding.
            assertTrue("entry " + i + " is " + identity[i], Math.abs(identity[i] - i) <= 1);
        }

        int[] lifted = CurveBuilder.toLookupTable(new ControlPoint[] {
                new ControlPoint(0, 20), new ControlPoint(128, 180), new ControlPoint(255, 240)});
        // The end points must be hit exactly, while the middle point is allowed a difference of up
        // to 3.
        assertEquals(20, lifted[0]);
        assertEquals(240, lifted[255]);
        assertTrue("middle is " + lifted[128], Math.abs(lifted[128] - 180) <= 3);

        // a contrast S-curve: shadows pushed down, highlights up, through its own points
        int[] contrast = CurveBuilder.toLookupTable(new ControlPoint[] {
                new ControlPoint(0, 0), new ControlPoint(64, 40),
                new ControlPoint(192, 220), new ControlPoint(255, 255)});
        assertTrue("at 64: " + contrast[64], Math.abs(contrast[64] - 40) <= 3);
        assertTrue("at 192: " + contrast[192], Math.abs(contrast[192] - 220) <= 3);
        // At 32, a straight line from (0, 0) to (64, 40) would give 20, so the curve must drop
        // below the diagonal there. At 224 it must rise above it.
        assertTrue(contrast[32] < 32);
        assertTrue(contrast[224] > 224);
        // Whatever shape the curve takes between points, every entry must fall within 0 to 255.
        for (int v : contrast) {
            assertTrue(v >= 0 && v <= 255);
        }
    }

    @Test
    public void needsAtLeastTwoPoints() {
        try {
            // A single point cannot define a curve and must raise IllegalArgumentException.
            CurveBuilder.toLookupTable(new ControlPoint[] {new ControlPoint(0, 0)});
            fail("one point accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Null is expected to fail with NullPointerException, not IllegalArgumentException.
            CurveBuilder.toLookupTable(null);
            fail("null accepted");
        } catch (NullPointerException expected) {
        }
    }
}
