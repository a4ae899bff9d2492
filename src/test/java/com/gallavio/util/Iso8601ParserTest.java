/*
 * Tests that the parser turns ISO 8601 text into a GMT `Calendar`, accepting both the dashed and
 * the compact date forms. It also checks which exception each kind of bad input raises, and that
 * the day counts are floored at zero.
 */
package com.gallavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** Server dates in ISO 8601: parsing the date and time fields, and counting whole days since a date. */
public class Iso8601ParserTest {

    @Test
    public void parsesUtcDateTimeAndCompactDate() {
        Calendar c = Iso8601Parser.parse("2021-03-07T18:45:09Z");
        // Comparing raw offsets checks that `Z` yields a zero-offset zone without depending on the
        // zone's ID.
        assertEquals(TimeZone.getTimeZone("GMT").getRawOffset(), c.getTimeZone().getRawOffset());
        assertEquals(2021, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(7, c.get(Calendar.DATE));
        assertEquals(18, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, c.get(Calendar.MINUTE));
        assertEquals(9, c.get(Calendar.SECOND));
        assertEquals(0, c.get(Calendar.MILLISECOND));

        Calendar compact = Iso8601Parser.parse("19991231");
        assertEquals(1999, compact.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, compact.get(Calendar.MONTH));
        assertEquals(31, compact.get(Calendar.DATE));
        assertEquals(0, compact.get(Calendar.HOUR_OF_DAY));
        // The compact form and the dashed form of the same day must give the same instant, with
        // midnight as the time.
        assertEquals(Iso8601Parser.parse("1999-12-31").getTimeInMillis(), compact.getTimeInMillis());
    }

    @Test
    public void rejectsEmptyAndTruncatedDates() {
        // Each of these inputs is too short or empty. `fail` throws an `AssertionError`, which
        // this catch does not swallow, so accepting any of them fails the test.
        for (String bad : new String[] {"", "2021-03", "2021-03-07T18:4"}) {
            try {
                Iso8601Parser.parse(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // `NumberFormatException` is a subclass of `IllegalArgumentException`, so this
            // separate check pins the narrower type for a non-numeric field of the right length.
            Iso8601Parser.parse("2021-xx-07");
            fail("accepted a non-numeric month");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void daysSinceCountsWholeDaysAndNeverGoesNegative() {
        long from = Iso8601Parser.parse("2021-03-01T00:00:00Z").getTimeInMillis();
        // From midnight on the first to noon on the third is 2.5 days, which is counted as 2 whole
        // days.
        assertEquals(2, Iso8601Parser.daysSince("2021-03-03T12:00:00Z", from));
        // A date before `from` gives 0 instead of a negative count, and a null date also gives 0.
        assertEquals(0, Iso8601Parser.daysSince("2021-02-20T00:00:00Z", from));
        assertEquals(0, Iso8601Parser.daysSince(null, from));
        // `daysBetween` returns a fraction rather than whole days: 36 hours divided by 24 is 1.5.
        assertEquals(1.5, Iso8601Parser.daysBetween(0, 36L * 60 * 60 * 1000), 1e-9);
        assertEquals("march", Iso8601Parser.getMonthName(Calendar.MARCH));
    }
}
