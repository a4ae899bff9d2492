/*
 * Turns epoch milliseconds into a compact ISO 8601 UTC string with no dashes or colons.
 * formatMillis wraps the value in a Date, formatDate sets that Date on a GMT calendar, and
 * formatCalendar joins the calendar fields into the string.
 */
package com.gallavio.sapi.net

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Utility class for ISO8601 date formatting.
 */
class Iso8601Formatter {
    companion object {

        /**
         * Format date to ISO8601 with the date specified in milliseconds.
         *
         * @param date Milliseconds since Jan 1, 1970, midnight GMT.
         * @return ISO8601 date
         */
        fun formatMillis(date: Long): String { return formatDate(Date(date)) }

        private fun formatDate(date: Date): String {
            // A GMT calendar yields UTC fields whatever the default time zone, matching the
            // trailing Z.
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
            calendar.setTime(date)
            return formatCalendar(calendar)
        }

        private fun formatCalendar(calendar: Calendar): String {
            var s = "" + calendar.get(Calendar.YEAR)
            // Calendar.MONTH counts from 0, so 1 is added; e.g. a raw 2 becomes 3 and is written
            // as 03.
            val month = calendar.get(Calendar.MONTH) + 1
            s += (if (month < 10) "0" else "") + month
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            s += (if (day < 10) "0" else "") + day
            s += "T"
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            s += (if (hour < 10) "0" else "") + hour
            val minutes = calendar.get(Calendar.MINUTE)
            s += (if (minutes < 10) "0" else "") + minutes
            val seconds = calendar.get(Calendar.SECOND)
            s += (if (seconds < 10) "0" else "") + seconds
            // Milliseconds are dropped, so only whole seconds appear before the Z.
            s += "Z"
            return s
        }
    }
}
