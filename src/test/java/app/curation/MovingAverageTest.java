package app.curation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The curation's smoothing of per-frame scores: a mean over the last values, seeded by the first one. */
public class MovingAverageTest {

    @Test
    public void firstValueSeedsTheWindowAndOldValuesDropOut() {
        MovingAverage avg = new MovingAverage(3);
        avg.add(9);
        assertEquals(9f, avg.getAverage(), 1e-6f);
        assertFalse(avg.isFull());
        avg.add(3);               // 3 9 9
        assertEquals(7f, avg.getAverage(), 1e-6f);
        avg.add(0);               // 3 0 9
        assertTrue(avg.isFull());
        assertEquals(4f, avg.getAverage(), 1e-6f);
        avg.add(6);               // 3 0 6: the first 9 is gone
        assertEquals(3f, avg.getAverage(), 1e-6f);

        avg.reset();
        assertEquals(0f, avg.getAverage(), 0f);
        avg.add(2);
        assertEquals(2f, avg.getAverage(), 1e-6f);
    }
}
