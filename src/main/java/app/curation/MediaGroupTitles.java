/*
 * Builds readable titles for media groups from their location names and date ranges, filling
 * localized string resources. groupTitle picks the narrowest place level that still describes the
 * group and compares it with a reference location to choose between naming one place and a from-to
 * range. dateRangeTitle formats the group's dates in a medium date style. sameDay compares
 * instants by local calendar day using a zone offset captured when the class loads.
 */
package app.curation;

import android.content.Context;

import com.altarel.IMP.medialibrary.Location;
import com.altarel.IMP.medialibrary.Locations;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import bd.com.robi.mydrive.R;

public class MediaGroupTitles {
    /**
     * Calendar field 15 is ZONE_OFFSET, the raw offset without daylight saving, read once at class
     * load.
     */
    private static long utcOffset = ((long) Calendar.getInstance().get(15));
    /**
     * Style 2 is DateFormat.MEDIUM in the default locale, fixed at class load and shared by every
     * call.
     */
    private static final SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(2, Locale.getDefault());

    public static boolean sameDay(Date a, Date b) {
        boolean result = true;
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        long aT = a.getTime();
        long bT = b.getTime();
        if ((aT > bT ? aT - bT : bT - aT) > 86400000) {
            return false;
        }
        // Shifts both instants by the zone offset and compares whole-day numbers. Example: with a
        // +2 h offset, 21:30 and 22:30 UTC on one date become 23:30 and 00:30 local, so they
        // differ.
        if ((utcOffset + aT) / 86400000 != (utcOffset + bT) / 86400000) {
            result = false;
        }
        return result;
    }

    private static String vacationTitle(String str, Context context) {
        return str != null ? context.getResources().getString(R.string.mi_vacation_title, new Object[]{str}) : null;
    }

    public static String groupTitle(MediaItemGroup group, Location loc, Context context) {
        String title = null;
        // Flag bit 2048 selects the place-hierarchy logic below; without it the title is just the
        // first location name or "second - first".
        boolean roll = (group.getFlags() & 2048) != 0;
        Locations l = group.getLocations();
        String str = l.getLocationNames().getFirstName();
        String first = l.getLocationNames().getSecondName();
        if (!roll) {
            if (str == null || first == null) {
                return str;
            }
            return first + " - " + str;
        }
        String city = l.getCities().getFirstName();
        String firstCity = l.getCities().getSecondName();
        String region = l.getRegions().getFirstName();
        String firstRegion = l.getRegions().getSecondName();
        String country = l.getCountries().getFirstName();
        String firstCountry = l.getCountries().getSecondName();
        // The cascade tries the narrowest level that has no second name: location name, then city,
        // then region, then country, and finally the case of two countries.
        if (first == null) {
            if (str != null) {
                title = vacationTitle(str, context);
            }
        } else if (city != null && firstCity == null && firstRegion == null) {
            title = vacationTitle(city, context);
        } else if (region != null && firstRegion == null) {
            // The reference region decides the form: if it matches or is unknown, the title is a
            // city range within the region; otherwise the region itself is named.
            String rtRegion = loc.getLocationRegion();
            if (rtRegion == null || rtRegion.equals(region)) {
                if (firstCity != null) {
                    title = rangeTitle(firstCity, city, context);
                }
            } else {
                title = vacationTitle(region, context);
            }
        } else if (country != null && firstCountry == null) {
            String rtCountry = loc.getLocationCountry();
            if (rtCountry == null || rtCountry.equals(country)) {
                if (firstRegion != null) {
                    title = rangeTitle(firstRegion, region, context);
                }
            } else {
                title = vacationTitle(country, context);
            }
        } else if (firstCountry != null) {
            // With two countries, the reference country picks the form. Matching neither gives a
            // country range. A match on the first name pairs the second country with a region of
            // the first. A match on the second name pairs a region of the second with the first
            // country.
            String rtCountry2 = loc.getLocationCountry();
            if (rtCountry2 == null || !rtCountry2.equals(firstCountry)) {
                if (rtCountry2 == null || !rtCountry2.equals(country)) {
                    title = rangeTitle(firstCountry, country, context);
                } else {
                    String rt2Region = l.getRegionForCountry(rtCountry2, true);
                    if (rt2Region != null) {
                        title = rangeTitle(firstCountry, rt2Region, context);
                    }
                }
            } else {
                String rt1Region = l.getRegionForCountry(rtCountry2, false);
                if (rt1Region != null) {
                    title = rangeTitle(rt1Region, country, context);
                }
            }
        }
        // A branch that produced nothing falls back to the location names, as a range when there
        // are two.
        if (title == null) {
            if (str != null && first != null) {
                return rangeTitle(first, str, context);
            }
            if (str != null) {
                return vacationTitle(str, context);
            }
        }
        return title;
    }

    public static String dateRangeTitle(MediaItemGroup group, boolean anniversary, boolean anyRT, Context context) {
        Date s = group.getStartDate(anyRT);
        Date e = group.getEndDate(anyRT);
        String title;
        if (s == null || e == null) {
            title = null;
        } else {
            // start holds the later date, end the earlier one
            Date start;
            Date end;
            if (e.before(s)) {
                start = s;
                end = e;
            } else {
                start = e;
                end = s;
            }
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();
            startCal.setTime(start);
            endCal.setTime(end);
            // Fields 1 and 6 are YEAR and DAY_OF_YEAR, so both must match for a single-day title.
            if ((startCal.get(1) == endCal.get(1) && startCal.get(6) == endCal.get(6)) ? true : false) {
                title = dateFormat.format(start);
            } else {
                // The earlier date comes first, since end holds the earlier one.
                title = dateFormat.format(end) + " - " + dateFormat.format(start);
            }
        }
        if (anniversary) {
            return dateTitle(title, context);
        }
        return title;
    }

    private static String rangeTitle(String str1, String str2, Context context) {
        // Returns null unless both names are present; the bitwise & of the 1/0 flags is nonzero
        // only then.
        if (((str1 != null ? 1 : 0) & (str2 != null ? 1 : 0)) != 0) {
            return context.getResources().getString(R.string.mi_vacation_title_range, new Object[]{str1, str2});
        }
        return null;
    }

    private static String dateTitle(String str, Context context) {
        return formatTitle(str, R.string.mi_vacation_date_title, context);
    }

    private static String formatTitle(String str, int fmtResId, Context context) {
        // The resource is used as a String.format pattern with one argument, not through getString
        // with format arguments.
        return String.format(context.getResources().getString(fmtResId), new Object[]{str});
    }
}
