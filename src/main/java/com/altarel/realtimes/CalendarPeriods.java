/*
 * Decides whether a media item was created on the same day, month or week as a story start date,
 * but in another year. It compares Calendar fields of both dates in the default time zone. Only
 * the day test demands an earlier year; the month and week tests reject just the same year.
 */
package com.altarel.realtimes;

import java.util.Calendar;
import java.util.Date;

/**
 * @hide
 */
class CalendarPeriods {
    /**
     * All three conditions must hold: an item on the 14th of the start's month two years earlier
     * matches, but the same day one year later does not.
     */
    static boolean isSameDayEarlierYear(Date storyStartDate, MediaItem mediaItem) {
        Calendar startDateCalendar = Calendar.getInstance();
        startDateCalendar.setTime(storyStartDate);
        Calendar itemDateCalendar = Calendar.getInstance();
        itemDateCalendar.setTime(mediaItem.getCreationDate());
        return startDateCalendar.get(Calendar.YEAR) > itemDateCalendar.get(Calendar.YEAR) &&
                startDateCalendar.get(Calendar.MONTH) == itemDateCalendar.get(Calendar.MONTH) &&
                startDateCalendar.get(Calendar.DATE) == itemDateCalendar.get(Calendar.DATE);
    }

    static boolean isSameMonthOtherYear(Date storyStartDate, MediaItem mediaItem) {
        if (isSameYear(storyStartDate, mediaItem.getCreationDate())) {
            return false;
        }

        Calendar startDateCalendar = Calendar.getInstance();
        startDateCalendar.setTime(storyStartDate);
        int month = startDateCalendar.get(Calendar.MONTH);
        // The start month is read before the same Calendar is reset to the item's date.
        startDateCalendar.setTime(mediaItem.getCreationDate());
        return month == startDateCalendar.get(Calendar.MONTH);
    }

    static boolean isSameWeekOtherYear(Date storyStartDate, MediaItem mediaItem) {
        if (isSameYear(storyStartDate, mediaItem.getCreationDate())) {
            return false;
        }

        Calendar startDateCalendar = Calendar.getInstance();
        startDateCalendar.setTime(storyStartDate);
        int week = startDateCalendar.get(Calendar.WEEK_OF_YEAR);
        startDateCalendar.setTime(mediaItem.getCreationDate());

        // Weeks at the turn of the year also match the neighbouring weeks
        if (week == 1) {
            // WEEK_OF_YEAR follows the default locale's rules, so a start in week 1 accepts weeks
            // 1 and 2, and a start in week 53 accepts weeks 52 and 53.
            return startDateCalendar.get(Calendar.WEEK_OF_YEAR) <= 2;
        } else if (week == 53) {
            return startDateCalendar.get(Calendar.WEEK_OF_YEAR) >= 52;
        }
        return week == startDateCalendar.get(Calendar.WEEK_OF_YEAR);
    }

    private static boolean isSameYear(Date date1, Date date2) {
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date1);
        int year1 = dateCalendar.get(Calendar.YEAR);
        dateCalendar.setTime(date2);
        return year1 == dateCalendar.get(Calendar.YEAR);
    }
}
