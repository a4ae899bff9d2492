/*
 * Splits media items, in their given order, into runs that share the calendar day of one date
 * property and the same location name, then titles each run. buildSections walks the list once,
 * testing each item with isSameDay and collatorEquals against the first item of the current run,
 * and finishSection fills in count, title, subtitle and key when a run ends. The calendars and
 * date format are fields reused by every call.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;

import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Given a list of media items, this utility class partitions the list into sections
 * that are based on the item's date metadata, and location.
 */
public final class DateSectionsGenerator extends SectionsGenerator {

    /**
     * Tertiary strength, so location names that differ only in case or accents start separate
     * sections.
     */
    private final Collator collator;

    private final MediaProperty property;
    private final SimpleDateFormat dateFormat;
    private final Calendar startCalendar;
    private final Calendar endCalendar;
    /**
     * Raw zone offset captured once at construction; isSameDay shifts both times by it before
     * dividing into days, and it excludes any daylight saving shift.
     */
    private final long zoneOffset;

    public DateSectionsGenerator(MediaProperty property) {
        super();

        // Medium-style dates in the default locale, used for both ends of a section's range.
        this.dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        this.startCalendar = Calendar.getInstance();
        this.endCalendar = Calendar.getInstance();
        this.zoneOffset = startCalendar.get(Calendar.ZONE_OFFSET);

        this.property = property;
        this.collator = Collator.getInstance();
        this.collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        this.collator.setStrength(Collator.TERTIARY);
    }

    /**
     * Overrides base class
     */
    @Override
    List<Section> buildSections(List<MediaEntity> entities) {
        // Items are compared with the current section's first item, not the previous item, because
        // lastDate and lastLocation change only when a section starts; a null date matches only
        // another null date. Items at 09:00 and 18:00 in Paris, then 08:00 the next day in Paris,
        // give two sections with counts 2 and 1.
        ArrayList<Section> sections = new ArrayList<Section>();
        Section section = null;

        Date lastDate = null;
        String lastLocation = null;

        Date firstDate = null;
        Date endDate = null;
        int index = 0;
        int count = 0;
        for (MediaEntity entity : entities) {
            MediaItem mediaItem = (MediaItem) entity;

            String location = locationOf(mediaItem);
            // The cast assumes the chosen property holds a Date or null.
            Date date = (Date) mediaItem.getValueForProperty(this.property);

            // start a new section if not the same day and location as the section's first item
            if (!isSameDay(date, lastDate) || !collatorEquals(location, lastLocation)) {
                if (section != null) {
                    finishSection(section, firstDate, endDate, count);
                }
                // The title is the location, or empty when the item has none, which finishSection
                // uses to choose between date-titled and location-titled sections; the key is set
                // later.
                section = new Section(index, location, "");
                section.setSortValue(date);
                section.setDetail(location);

                sections.add(section);
                lastDate = date;
                lastLocation = location;
                // Reset so the range covers only this section's own items.
                firstDate = null;
                endDate = null;

                count = 0;
            }

            // track first and last date in section for use in generating a title
            if (date != null) {
                // Minimum and maximum are tracked because items within a day need not be ordered
                // by time.
                if (firstDate == null || date.before(firstDate)) {
                    firstDate = date;
                }

                if (endDate == null || date.after(endDate)) {
                    endDate = date;
                }
            }

            // update state for next iteration
            index++;
            count++;
        }

        // Closes the final run, which no later item can close inside the loop.
        if (section != null) {
            finishSection(section, firstDate, endDate, count);
        }

        // remove empty trailing section
        removeEmptyLastSection(sections);

        return sections;
    }

    // set section title from date and location metadata
    private void finishSection(Section section, Date firstDate, Date endDate, int count) {
        String startDateString = (firstDate != null)
                ? this.dateFormat.format(firstDate)
                : "";
        String endDateString = (endDate != null)
                ? this.dateFormat.format(endDate)
                : "";
        String dateString = formatDateRange(firstDate, startDateString, endDate, endDateString);
        section.setCount(count);
        String keyFromTitle = "";
        if (section.getTitle().isEmpty()) {
            section.setTitle(dateString);
            section.setDetail(dateString);
            section.setSubtitle("");
        } else {
            keyFromTitle = section.getTitle();
            section.setSubtitle(dateString);
        }
        section.setKey(startDateString + keyFromTitle);
    }

    private String locationOf(MediaItem mediaItem) {
        String location = mediaItem.getLocationName();
        return location != null ? location : "";
    }

    private boolean collatorEquals(String string1, String string2) {
        if (string1 == string2) {
            return true;
        }
        if (string1 == null || string2 == null) {
            return false;
        }
        return collator.compare(string1, string2) == 0;
    }

    /**
     * A gap over 24 hours is rejected first; then both times are shifted by zoneOffset and divided
     * into whole days. For example 23:30 and 00:30 the next local day are one hour apart but fall
     * on different day numbers, so the result is false.
     */
    private boolean isSameDay(Date date1, Date date2) {
        if (date1 == date2) {
            return true;
        }
        if (date1 == null || date2 == null) {
            return false;
        }

        long diff = date1.getTime() - date2.getTime();
        if (diff < 0) {
            diff = -diff;
        }
        // is diff less than a day
        if (diff > 24 * 60 * 60 * 1000) {
            return false;
        }

        diff = (date1.getTime() + this.zoneOffset) / (24 * 60 * 60 * 1000) - (date2.getTime() + this.zoneOffset) / (24 * 60 * 60 * 1000);
        if (diff != 0) {
            return false;
        }

        return true;
    }


    /**
     * Prints only the end date when both ends share year and day of year in the default zone,
     * otherwise "start - end"; empty when either end is null.
     */
    private String formatDateRange(Date firstDate, String startDateString, Date endDate, String endDateString) {
        String ret;
        if (firstDate != null && endDate != null) {
            this.startCalendar.setTime(firstDate);
            this.endCalendar.setTime(endDate);
            boolean same = this.startCalendar.get(Calendar.YEAR) == this.endCalendar.get(Calendar.YEAR) &&
                    this.startCalendar.get(Calendar.DAY_OF_YEAR) == this.endCalendar.get(Calendar.DAY_OF_YEAR);
            ret = same ? endDateString : startDateString + " - " + endDateString;
        } else {
            ret = "";
        }
        return ret;
    }

}
