package com.gallavio.util;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * A class to deal with ISO 8601 date strings.
 */
public class Iso8601Parser {

    /**
     * Parses an ISO 8601 date string.
     * It does not support milliseconds and timezones, except for GMT ('Z' suffix).
     * Supported date strings: "yyyy-MM-ddTHH:mm:ss" or "yyyy-MM-dd"
     * @param value The date string.
     * @return The parsed date.
     */
    public static Calendar parse(String value) {

        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException("Invalid date");
        }

        Calendar utc;
        // A trailing 'Z' only picks GMT; otherwise the default zone is used.
        if (value.charAt(value.length()-1) == 'Z') {
            utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        } else {
            utc = Calendar.getInstance(TimeZone.getDefault());
        }
        // Only the fields of the string are set: no time of day is left from the current time.
        utc.clear();

        int idx = 0;
        // Each field reads a fixed number of digits, so "yyyyMMdd" without dashes also parses,
        // because separators are optional.
        idx = parseField(value, idx, 4, '-', Calendar.YEAR, utc);
        idx = parseField(value, idx, 2, '-', Calendar.MONTH, utc);
        // Anything after the date is ignored unless it starts with 'T'.
        idx = parseField(value, idx, 2, '-', Calendar.DATE, utc);
        // Date part is already parsed at this point.
        if (idx < value.length()) {
            // Parse for time if necessary.
            if (value.charAt(idx) == 'T') {
                // Increment idx to skip the 'T' character.
                idx = parseField(value, idx + 1, 2, ':', Calendar.HOUR_OF_DAY, utc);
                idx = parseField(value, idx, 2, ':', Calendar.MINUTE, utc);
                // Characters after the seconds, such as 'Z', are not read.
                idx = parseField(value, idx, 2, ':', Calendar.SECOND, utc);
            }
        }
        return utc;
    }

    /**
     * Reads exactly len characters from start and returns the index after them. It steps past sep
     * only when sep is the next character. Non-digits raise NumberFormatException from
     * Integer.parseInt.
     */
    private static int parseField(String value, int start, int len, char sep, int field, Calendar cal) {
        int fLen = start + len;
        if (fLen > value.length()) {
            throw new IllegalArgumentException("Invalid date");
        }
        int f = Integer.parseInt(value.substring(start, fLen));
        // Increment only if char is actually the separator.
        fLen = fLen < value.length() && value.charAt(fLen) == sep ? fLen + 1 : fLen;
        if (field == Calendar.MONTH) {
            // Months go from 0 to 11.
            f--;
            // For example, "03" is stored as 2.
            cal.set(field, f);
        } else {
            // All the other fields have to be set directly.
            cal.set(field, f);
        }
        return fLen;
    }

    /**
     * Returns the number of whole days from the fixed date to the given ISO date.
     * Zero is returned if the ISO date is null or precedes the fixed date.
     * @param isoDate The date in ISO format.
     * @param millis A fixed date in milliseconds.
     * @return The number of days between the two dates, or zero.
     */
    public static long daysSince(String isoDate, long millis) {
        long days = 0;

        if (isoDate != null) {
            // Take the difference between the parsed date and the fixed date.
            long diff = Iso8601Parser.parse(isoDate).getTimeInMillis() - millis;
            // A negative difference is reported as 0.
            days = diff >= 0 ? diff : 0;
            // Truncates toward zero, so a gap of 36 hours counts as 1 day.
            days = TimeUnit.MILLISECONDS.toDays(days);
        }
        return days;
    }

    /**
     * Fractional and signed: 36 hours gives 1.5, and to before from gives a negative value.
     */
    public static double daysBetween(long from, long to) {
        //This method divides the difference between timestamps with 86.400.000 Milliseconds
        //which results on the gap between days directly.
        return (to - from) / (60 * 60 * 1000 * 24d);
    }


    /**
     * Returns the name of the given month.
     * @param month the zero-based month index
     * @return the month name, or null if the index is out of range
     */
    public static String getMonthName(int month) {
        // Zero-based, the same numbering that Calendar.MONTH uses.
        switch (month) {
            case 0:
                return "january";
            case 1:
                return "february";
            case 2:
                return "march";
            case 3:
                return "april";
            case 4:
                return "may";
            case 5:
                return "june";
            case 6:
                return "july";
            case 7:
                return "august";
            case 8:
                return "september";
            case 9:
                return "october";
            case 10:
                return "november";
            case 11:
                return "december";
        }
        return null;
    }
}
