/*
 * Builds and caches a set of SimpleDateFormat objects for one locale behind a lazily created,
 * synchronized singleton. The private constructor calls applyLocale with null, so the first
 * getInstance yields formats for the device default locale. A later applyLocale call rebuilds the
 * cached formats for another locale. The getters hand out the shared cached objects, and release
 * drops them together with the instance, so the next getInstance starts over.
 */
package com.altarel.util;

import com.altarel.IMP.ui.application.AppSession;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormats
{

    /**
     * Created on the first getInstance call and reset to null by release; both of those static
     * methods lock on the class.
     */
    private static DateFormats instance = null;

    private DateFormats()
    {
        applyLocale(null);
    }

    /**
     * Nulls the cached formats of the current instance before dropping it, so a caller still
     * holding that instance gets null from every getter afterwards.
     */
    public static synchronized void release()
    {
        if (instance != null)
            instance.clearFormats();
        
        instance = null;
    }
    
    public static synchronized DateFormats getInstance()
    {
        if (instance == null)
        {
            instance = new DateFormats();
        }
        return instance;
    }

    private void clearFormats()
    {
        mediumDate = null;
        dateNoYear = null;
        yearFormat = null;
        monthFormat = null;
        fullDateTime = null;
        monthDayYear = null;
        dateTime = null;
        exifDateTime = null;
    }

    /**
     * Each getter returns the shared cached object itself, and returns null once release has
     * cleared it.
     */
    public SimpleDateFormat getMediumDate()
    {
        return mediumDate;
    }

    public SimpleDateFormat getYearFormat()
    {
        return yearFormat;
    }

    public SimpleDateFormat getMonthFormat()
    {
        return monthFormat;
    }

    public SimpleDateFormat getMonthDayYear()
    {
        return monthDayYear;
    }

    public SimpleDateFormat getFullDateTime()
    {
        return fullDateTime;
    }

    public SimpleDateFormat getExifDateTime()
    {
        return exifDateTime;
    }

    public SimpleDateFormat getDateTime()
    {
        return dateTime;
    }

    /**
     * Every format is created anew, so references obtained before a call keep the previous
     * locale's patterns. Callers need a fresh getter call to see the new locale.
     */
    public synchronized void applyLocale(Locale locale)
    {
        if (locale == null)
            locale = Locale.getDefault();

        SimpleDateFormat longDateWithYear =
                (SimpleDateFormat) DateFormat.getDateInstance(
                        DateFormat.LONG, locale);

        // The date without the year is derived from the locale's long date
        // pattern by removing the year together with its separators.
        mediumDate = (SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.MEDIUM, locale);
        dateNoYear = (SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.LONG, locale);
        String lang = locale.getLanguage();
        // Japanese gets its own literal characters in the month-day, date and date-time patterns,
        // and its own 12-hour time pattern below.
        boolean isJapanese = lang.equalsIgnoreCase("ja");
        // We need to make special logic for CJK languages.
        if (lang.equalsIgnoreCase("zh") || lang.equalsIgnoreCase("ko")
                || isJapanese)
        {
            // Remove each year letter together with the character after it
            dateNoYear.applyPattern(dateNoYear.toPattern().replaceAll("y.",
                    " "));
        }
        else
        {
            // Strips an optional quoted literal, the run of y letters with the spaces, dots and
            // commas around it, and an optional trailing quoted literal, leaving one space. For
            // the pattern MMMM d, y the match is ", y", giving MMMM d followed by a space. The CJK
            // branch above instead deletes each y with the single character after it, so y年M月d日
            // becomes a space followed by M月d日.
            dateNoYear.applyPattern(dateNoYear.toPattern().replaceAll(
                    "('[\\w\\.]*')?([\\s\\.,]*y+[\\s\\.,]*('[\\w\\.]*')?)",
                    " "));
        }

        SimpleDateFormat monthYear = (SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.MEDIUM, locale);
        monthYear.applyPattern("MMMM yyyy");

        // The MEDIUM instance only supplies a SimpleDateFormat carrying the locale's symbols. The
        // applied pattern replaces its layout entirely, so yearFormat prints just the four-digit
        // year.
        yearFormat = (SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.MEDIUM, locale);
        yearFormat.applyPattern("yyyy");

        monthFormat = (SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.MEDIUM, locale);
        monthFormat.applyPattern("MMM");

        SimpleDateFormat monthDay = (SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.MEDIUM, locale);
        if (isJapanese)
            monthDay.applyPattern("MMM dd日");
        else
            monthDay.applyPattern("MMM dd");

        // 24 hour date-time format with time zone
        fullDateTime =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ", Locale.US);

        monthDayYear = (SimpleDateFormat) DateFormat.getDateInstance(
                DateFormat.MEDIUM, locale);
        if (isJapanese)
            monthDayYear.applyPattern("yyyy年 MMM dd日");
        else
            monthDayYear.applyPattern("MMM dd, yyyy");

        String timeFormat;
        // The 12- or 24-hour choice follows the device clock setting, read through the application
        // context, not the locale passed in.
        boolean isTimeMeridien =
                !android.text.format.DateFormat
                        .is24HourFormat(AppSession.getInstance()
                                .getApplicationContext());

        // A 24-hour clock gives HH:mm. Otherwise Japanese uses ah:mm, which puts the AM/PM marker
        // before the hour, and other languages use hh:mm a. The chosen string is reused in the
        // date-time patterns below.
        if (!isTimeMeridien)
            timeFormat = "HH:mm";
        else if (isJapanese)
            timeFormat = "ah:mm";
        else
            timeFormat = "hh:mm a";

        // Time format
        ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, locale))
                .applyPattern(timeFormat);

        // With a 24-hour clock in a non-Japanese locale, the resulting pattern is MMM dd, yyyy,
        // HH:mm.
        dateTime =
                (SimpleDateFormat) DateFormat.getDateInstance(
                        DateFormat.MEDIUM, locale);
        if (isJapanese)
            dateTime.applyPattern("yyyy年 MMM dd日, " + timeFormat);
        else
            dateTime.applyPattern("MMM dd, yyyy, " + timeFormat);

        SimpleDateFormat dateTimeNoYear =
                (SimpleDateFormat) DateFormat.getDateInstance(
                        DateFormat.MEDIUM, locale);
        if (isJapanese)
            dateTimeNoYear.applyPattern("MMMd日 " + timeFormat);
        else
            dateTimeNoYear.applyPattern("MMM dd, " + timeFormat);


        /*
         * Format used in sources that are based off source EXIF data.
         */
        exifDateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        // EXIF timestamps are read and written as UTC whatever the device zone is, using the
        // colon-separated date layout that EXIF uses.
        exifDateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private SimpleDateFormat mediumDate;

    private SimpleDateFormat dateNoYear;

    private SimpleDateFormat yearFormat;

    private SimpleDateFormat monthFormat;

    private SimpleDateFormat fullDateTime;

    private SimpleDateFormat monthDayYear;

    private SimpleDateFormat dateTime;

    private SimpleDateFormat exifDateTime;

}
