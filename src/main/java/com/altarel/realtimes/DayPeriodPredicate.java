/*
 * Day flashback test: matches items on the start date's month and day in an earlier year.
 */
package com.altarel.realtimes;

import java.util.Date;

/**
 * @hide
 */
class DayPeriodPredicate implements PeriodPredicate {
    @Override
    public boolean matches(Date storyStartDate, MediaItem mediaItem) {
        return CalendarPeriods.isSameDayEarlierYear(storyStartDate, mediaItem);
    }
}
