/*
 * Splits a media list into sections made of consecutive runs of items whose location names compare
 * equal under a collator. buildSections walks the list once and closes the previous section
 * whenever the location changes, recording the section's start index, item count, an uppercased
 * first-letter detail and a subtitle spanning its earliest to latest item date. A missing location
 * becomes the empty string, and if that empty group comes first it is renamed and moved to the
 * end. The two Calendar fields and the date format are mutable state reused by every
 * formatDateRange call.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import bd.com.robi.mydrive.R;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class LocationSectionsGenerator extends SectionsGenerator
{
    private final Context context;
    private final Locale locale;
    private final SimpleDateFormat dateFormat;
    private final Calendar startCalendar;
    private final Calendar endCalendar;
    private final Collator collator;

    public LocationSectionsGenerator(Context context)
    {
        // Holding the application context keeps the generator from referencing whatever
        // shorter-lived context was passed in.
        this.context = context.getApplicationContext();
        this.locale = Locale.getDefault();
        this.dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());
        this.startCalendar = Calendar.getInstance();
        this.endCalendar = Calendar.getInstance();
        collator = Collator.getInstance();
        // Canonical decomposition with tertiary strength makes collatorEquals treat canonically
        // equivalent spellings as equal while still separating case and accent differences.
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        collator.setStrength(Collator.TERTIARY);
    }

    @Override
    List<Section> buildSections(List<MediaEntity> itemList)
    {
        String location;
        // Starts as null so the first item never matches, because locationOf never returns null,
        // and the first section always opens.
        String prevLocation = null;
        Date startCreationDate = null;
        Date endCreationDate = null;
        int sectionItemCount = 0;
        int startIndex = 0;
        Section currSection = null;
        List<Section> sections = new ArrayList<>();

        for (MediaEntity mediaEntity : itemList)
        {
            MediaItem mediaItem = (MediaItem) mediaEntity;
            location = locationOf(mediaItem);

            if (!collatorEquals(location, prevLocation))
            {
                // A section's count and date range are known only once a different location
                // appears, so the previous section is finished here.
                if (currSection != null)
                {
                    currSection.setCount(sectionItemCount);
                    String subtitle = formatDateRange(startCreationDate, endCreationDate);
                    currSection.setSubtitle(subtitle);
                }

                // startIndex is the position of this run's first item in itemList, and the
                // location serves as both key and title.
                currSection = new Section(startIndex, location, location);
                currSection.setSortValue(location);
                currSection.setDetail(firstLetterUpper(location));
                sections.add(currSection);
                // The date range restarts for each section so ranges never leak across locations.
                startCreationDate = null;
                endCreationDate = null;
                prevLocation = location;
                sectionItemCount = 0;
            }

            Date mediaTime = mediaItem.getReleaseDateOrInsertion();

            // Undated items do not widen the range; if no item in a run has a date,
            // formatDateRange returns an empty subtitle.
            if (mediaTime != null)
            {
                if (startCreationDate == null || mediaTime.before(startCreationDate))
                    startCreationDate = mediaTime;
                if (endCreationDate == null || mediaTime.after(endCreationDate))
                    endCreationDate = mediaTime;
            }

            // Counts every item, so it always equals the index of the next item in itemList.
            startIndex++;
            sectionItemCount++;
        }

        // The loop only closes a section when a new one starts, so the final section is finished
        // here.
        if (currSection != null)
        {
            currSection.setCount(sectionItemCount);
            String subtitle = formatDateRange(startCreationDate, endCreationDate);
            currSection.setSubtitle(subtitle);
        }

        removeEmptyLastSection(sections);

        // Handle no location
        if (!sections.isEmpty())
        {
            Section section = sections.get(0);
            // An empty title can only come from items whose location was null or empty, mapped to
            // "" by locationOf.
            if (section.getTitle().isEmpty())
            {
                section.setTitle(context.getString(R.string.no_location));
                // A visible-space symbol stands in for the missing first letter.
                section.setDetail("\u2423");
                // The key is updated to match the replacement title.
                section.setKey(section.getTitle());
                sections.add(sections.remove(0));
            }
        }

        return sections;
    }

    private String locationOf(MediaItem item)
    {
        String location = item.getLocationName();
        return location == null ? "" : location;
    }

    private boolean collatorEquals(String a, String b)
    {
        // Reference equality also covers the case where both are null.
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;

        return (collator.compare(a, b) == 0);
    }

    private String formatDateRange(Date startDate, Date endDate)
    {
        String dateSubtitle = "";

        if (startDate != null && endDate != null)
        {
            startCalendar.setTime(startDate);
            endCalendar.setTime(endDate);

            // Compares the calendar day rather than the instant. For example, items at 09:00 and
            // 18:00 on the same day show one date instead of a range.
            boolean sameDate = startCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR) &&
                    startCalendar.get(Calendar.DAY_OF_YEAR) == endCalendar.get(Calendar.DAY_OF_YEAR);

            if (sameDate)
                dateSubtitle = dateFormat.format(endDate);
            else
                dateSubtitle = dateFormat.format(startDate) + " - " + dateFormat.format(endDate);
        }

        return dateSubtitle;
    }

    private String firstLetterUpper(String str)
    {
        if (str == null || str.length() < 1)
            return "";

        return str.substring(0, 1).toUpperCase(locale);
    }
}
