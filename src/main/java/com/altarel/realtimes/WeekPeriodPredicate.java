/*
 * Week flashback test: matches items from the start date's week of year in any other year.
 */
package com.altarel.realtimes;

import java.util.Date;

/**
 * @hide
 */
class WeekPeriodPredicate implements PeriodPredicate {
    @Override
    public boolean matches(Date storyStartDate, MediaItem mediaItem) {
        return CalendarPeriods.isSameWeekOtherYear(storyStartDate, mediaItem);
    }
}
