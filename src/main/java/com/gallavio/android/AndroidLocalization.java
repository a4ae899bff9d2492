package com.gallavio.android;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import bd.com.robi.mydrive.R;

import app.messages.AbstractMessageResolver;
import app.messages.MessageResolver;

import com.gallavio.util.AppLogger;
import com.gallavio.util.Iso8601Parser;
import com.gallavio.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Resolves message keys to Android string resources looked up by name, and formats dates and date
 * ranges in GMT for display.
 */
public class AndroidLocalization extends AbstractMessageResolver {

    public enum DateFormats { SHORT, LONG, MEDIUM }

    /**
     * Holds only lookups that succeeded, so a missing key is searched again on every call. The map
     * is not synchronized.
     */
    private HashMap<String, String> cache;
    
    private Context appContext;
    
    public AndroidLocalization(Context appContext) {
        super();
        cache = new HashMap<>();
        this.appContext = appContext;
    }

    public Locale getLocale() {
        try {
            // Returns null when either resource cannot be read, so callers must handle a null
            // locale.
            String localeLanguage = appContext.getString(R.string.locale_language);
            String localeCountry  = appContext.getString(R.string.locale_country);
            return new Locale(localeLanguage, localeCountry);
        } catch (Throwable t) {
            AppLogger.error("AndroidLocalization", () -> "Failed to retrieve resources locale", t);
            return null;
        }
    }

    @Override
    public String getMessageForIdRange(long rangeStartDateInMillis, long rangeEndDateInMillis) {
        return formatTimeRange(rangeStartDateInMillis, rangeEndDateInMillis);
    }

    @Override
    public String getDefaultMessageForIdRange(long rangeStartDateInMillis, long rangeEndDateInMillis) {
        return formatTimeRange(rangeStartDateInMillis, rangeEndDateInMillis);
    }

    @Override
    public String lookupId(long id) {
        return formatYearRange(id, true);
    }

    @Override
    public String lookup(String key) {
        // Look for a cached value
        String val = cache.get(key);
        if (val != null) {
            return val;
        } else {
            try {
                // getIdentifier returns 0 when no string has this name, and getString(0) then
                // throws. The catch returns the key itself and does not cache it.
                int id = appContext.getResources().getIdentifier(key, "string", appContext.getPackageName());
                val = appContext.getString(id);
                cache.put(key, val);
            } catch (Exception e) {
                if (AppLogger.isLoggable(1)) {
                    AppLogger.info("AndroidLocalization",
                            () -> "Cannot load string named: " + key + " returning key");
                }
                return key;
            }
        }
        return val;
    }

    @Override
    public String getMessageWithDetail(String key, String detail) {
        return findMessage(key, detail, 0, false);
    }

    @Override
    public String lookupWithDetail(String key, String detail) {
        return getMessageWithDetail(key, detail);
    }

    @Override
    public String getMessageForVariant(String key, int variantId) {
        String msg = findMessage(key, null, variantId, true);
        // For example, "${N} photos" with variantId 3 becomes "3 photos".
        return StringUtils.replaceAllOccurrences(msg, "${N}", String.valueOf(variantId));
    }

    @Override
    public String getMessageForCount(String key, String detail, int count) {
        String msg = findMessage(key, detail, count, true);
        return StringUtils.replaceAllOccurrences(msg, "${N}", String.valueOf(count));
    }

    @Override
    public String getFallbackMessage(String key, String detail) {
        return findMessage(key, detail, 0, false);
    }

    @Override
    public String getDefaultMessageForId(long id) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(id);
        // Uses the default time zone, unlike the GMT calendars elsewhere in this class, so the
        // weekday can differ near midnight.
        return weekdayName(cal.get(Calendar.DAY_OF_WEEK));
    }

    @Override
    public String getMessageOrDefaultForId(long id) {
        return formatYearRange(id, false);
    }

    @Override
    public String getFallbackForId(long id) {
        String pattern = formatDatePattern(DateFormats.SHORT, true);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(id));
        return DateFormat.format(pattern, calendar).toString();
    }

    @Override
    public String getMessageForId(long id) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(id);
        // Look for a string with key name
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        String monthMessage = Iso8601Parser.getMonthName(month);
        // If the month key is missing, lookup returns the key itself, so the result is the raw key
        // followed by the year.
        return lookup(monthMessage) + " " + year;
    }

    /**
     * Helper translation for weekday names abstraction
     *
     * @param weekday one of the {@link Calendar} weekday names
     * @return the translated weekday name
     */
    private String weekdayName(int weekday) {
        switch (weekday) {
            case Calendar.MONDAY:    return lookup("monday");
            case Calendar.TUESDAY:   return lookup("tuesday");
            case Calendar.WEDNESDAY: return lookup("wednesday");
            case Calendar.THURSDAY:  return lookup("thursday");
            case Calendar.FRIDAY:    return lookup("friday");
            case Calendar.SATURDAY:  return lookup("saturday");
            case Calendar.SUNDAY:    return lookup("sunday");
        }
        // Returns null for any value that is not a Calendar weekday constant.
        return null;
    }

    /**
     * Reformats the time range between two dates.
     *
     * @param rangeStart first time, provided as a timestamp
     * @param rangeEnd second time, provided as a timestamp
     * @return a formatted text containing the date elements between the start and the end time
     */
    private String formatTimeRange(long rangeStart, long rangeEnd) {

        Calendar calendarStart = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendarStart.setTime(new Date(rangeStart));

        Calendar calendarEnd = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendarEnd.setTime(new Date(rangeEnd));

        // Compares the GMT year of the timestamp with the current year in the default time zone.
        boolean startIsCurrentYear = calendarStart.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        boolean endIsCurrentYear = calendarEnd.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);

        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
        // The year is left out only when both ends fall in the current year.
        if (startIsCurrentYear && endIsCurrentYear) {
            flags = flags | DateUtils.FORMAT_NO_YEAR;
        }

        Formatter formatter = new Formatter(new StringBuilder(50), Locale.getDefault());
        return DateUtils.formatDateRange(appContext, formatter,
                rangeStart, rangeEnd, flags, "GMT").toString();
    }

    /**
     * Reformats the year depending on whether the year should be included or not.
     *
     * @param potentialYearPattern the pattern for the year that could come up
     * @param hasYear should the year be included in the pattern?
     * @return the reformatted pattern with or without the year
     */
    private String normalizeYearPattern(String potentialYearPattern, boolean hasYear) {
        String yearComponent = "";
        if (hasYear) {
            yearComponent = "yyyy";
        }

        String pattern = potentialYearPattern;
        // When hasYear is false, yearComponent is empty and contains("") is always true. So this
        // branch runs only to widen a year to "yyyy", for example "M/d/yy" to "M/d/yyyy".
        if (!pattern.contains(yearComponent)) {
            if (pattern.contains("yyy")) {
                pattern = pattern.replace("yyy", yearComponent);
            } else if (pattern.contains("yy")) {
                pattern = pattern.replace("yy", yearComponent);
            } else {
                pattern = pattern.replace("y", yearComponent);
            }
        } else if (yearComponent.isEmpty()) {
                // remove the year characters
                pattern = pattern.replace("y", yearComponent);
                // remove the commas
                pattern = pattern.replace(",", yearComponent);
        }

        return pattern.trim();
    }

    /**
     * Formats a single date, omitting the year when it is the current one.
     *
     * @param yearRangeStart the date to format, provided as a timestamp
     * @param includeWeekday should the weekday be included
     * @return the formatted date depending on the locale
     */
    private String formatYearRange(long yearRangeStart, boolean includeWeekday) {

        Calendar calendarStart = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendarStart.setTime(new Date(yearRangeStart));

        int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
        if (includeWeekday) {
            flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
        }

        boolean isCurrentYear = calendarStart.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        if (isCurrentYear) {
            flags |= DateUtils.FORMAT_NO_YEAR;
        }

        Formatter formatter = new Formatter(new StringBuilder(50), Locale.getDefault());
        // Passing the same start and end makes formatDateRange print a single date.
        return DateUtils.formatDateRange(appContext, formatter,
                yearRangeStart, yearRangeStart, flags, "GMT").toString();
    }

    /**
     * Reformats a date pattern to the given type.
     *
     * @param type the type of {@link DateFormats}
     * @param includeYear should the year char be included into the pattern?
     * @return the reformatted date pattern depending on the specified type and the its normalization
     *         related to the year information
     */
    private String formatDatePattern(DateFormats type, boolean includeYear) {
        SimpleDateFormat defaultFormat;

        // SHORT and LONG both use the system short date format. Only MEDIUM differs.
        switch (type) {
            case MEDIUM:
                defaultFormat = (SimpleDateFormat) DateFormat.getMediumDateFormat(appContext);
                break;

            case SHORT:
                /* falls through */
            case LONG:
                /* falls through */
            default:
                defaultFormat = (SimpleDateFormat) DateFormat.getDateFormat(appContext);
                break;

        }

        return normalizeYearPattern(defaultFormat.toLocalizedPattern(), includeYear);
    }

    public static MessageResolver create(Context context) {
        return new AndroidLocalization(context);
    }
}
