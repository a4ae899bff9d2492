/*
 * Month flashback test: matches items from the start date's month in any other calendar year.
 */
package com.altarel.realtimes;

import java.util.Date;

/**
 * @hide
 */
class MonthPeriodPredicate implements PeriodPredicate {
    @Override
    public boolean matches(Date storyStartDate, MediaItem mediaItem) {
        return CalendarPeriods.isSameMonthOtherYear(storyStartDate, mediaItem);
    }
}
