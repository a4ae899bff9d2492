/*
 * Groups consecutive media items into sections keyed by the uppercased first code point of their
 * title, with titles that start with a digit sharing "#" and missing or empty titles giving an
 * empty key. After one pass sets each section's start index and count, an empty-key section in
 * first position is renamed and moved last. disambiguateTitles then runs over the remaining
 * sections. Any later section whose title repeats an earlier one gets a longer prefix taken from
 * its own first item's title.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import bd.com.robi.mydrive.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TitleSectionsGenerator extends SectionsGenerator
{
    private final Context context;
    private final Collator collator;
    /**
     * A one-slot buffer reused by sectionKeyForTitle to turn a single code point into a String.
     */
    private final int[] titleCodePoint;

    public TitleSectionsGenerator(Context context)
    {
        this.context = context.getApplicationContext();
        collator = Collator.getInstance(Locale.getDefault());
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        collator.setStrength(Collator.TERTIARY);
        titleCodePoint = new int[1];
    }

    @Override
    List<Section> buildSections(List<MediaEntity> itemList)
    {
        String prevSectionName = null;
        int startIndex = 0;
        Section currSection = null;
        int sectionItemCount = 0;
        List<Section> sections = new ArrayList<>();

        for (MediaEntity mediaEntity : itemList)
        {
            MediaItem mediaItem = (MediaItem) mediaEntity;

            String sectionName = sectionKeyForTitle(mediaItem);

            // prevSectionName starts as null and sectionKeyForTitle never returns null, so the
            // first item always opens a section.
            if (!collatorEquals(sectionName, prevSectionName))
            {
                if (currSection != null)
                    currSection.setCount(sectionItemCount);

                // The start index is later used by disambiguateTitles to fetch this section's
                // first item from itemList.
                currSection = new Section(startIndex, sectionName, sectionName);
                currSection.setSortValue(sectionName);
                currSection.setDetail(sectionName);

                sections.add(currSection);

                prevSectionName = sectionName;
                sectionItemCount = 0;
            }

            startIndex++;
            sectionItemCount++;
        }

        if (currSection != null)
            currSection.setCount(sectionItemCount);

        removeEmptyLastSection(sections);

        boolean hasLast = false;

        // Handle empty title section
        if (!sections.isEmpty())
        {
            Section section = sections.get(0);
            if (section.getTitle().isEmpty())
            {
                hasLast = true;
                section.setTitle(context.getString(R.string.name_grouping_no_name));
                section.setDetail("\u2423");
                section.setKey(section.getTitle());
                sections.add(sections.remove(0));
            }
        }

        int count = sections.size();

        // Leaves out the renamed no-name section, now last, because its title is a resource string
        // and not a title prefix.
        if (hasLast)
            count -= 1;

        for (int i = 0; i < count; i++)
        {
            disambiguateTitles(sections, i, count, itemList);
        }

        return sections;
    }

    // Lengthens the titles of the following sections that repeat this section's title by one code point
    private void disambiguateTitles(List<Section> sections, int prevIndex, int count, List<MediaEntity> itemList)
    {
        Section prevSection = sections.get(prevIndex);
        String lastName = prevSection.getTitle();

        // Keeps checking every later section against lastName, which grows after each rename. For
        // example, with titles "Apple", "Banana", "Avocado" the sections are A, B, A, and the
        // third becomes "Av".
        while (++prevIndex < count)
        {
            // Get next section to compare
            Section section = sections.get(prevIndex);

            if (section.getTitle().equals(lastName))
            {
                // Asks for one more code point than the title it collided with.
                int codePointCount = lastName.codePointCount(0, lastName.length()) + 1;
                MediaEntity mediaEntity = itemList.get(section.getIndex());

                lastName = toTitleCase(mediaEntity.getTitle(), codePointCount);
                section.setTitle(lastName);
                section.setSortValue(lastName);
                section.setDetail(lastName);
            }
        }
    }

    private String toTitleCase(String mediaItemTitle, int codePointCount)
    {
        // Clamps the requested length to the title's length, so a short title comes back whole and
        // recased.
        codePointCount = Math.min(mediaItemTitle.codePointCount(0, mediaItemTitle.length()), codePointCount);
        int[] codePoints = new int[codePointCount];
        codePoints[0] = Character.toUpperCase(mediaItemTitle.codePointAt(0));

        for (int i = 1; i < codePointCount; i++)
            codePoints[i] = Character.toLowerCase(mediaItemTitle.codePointAt(i));

        return new String(codePoints, 0, codePointCount);
    }

    private boolean collatorEquals(String a, String b)
    {
        // Reference equality also covers both values being null.
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;

        return (collator.compare(a, b) == 0);
    }

    private String sectionKeyForTitle(MediaItem mediaItem)
    {
        String sectionTitle;
        String title = mediaItem.getTitle();

        if (title != null && title.length() > 0)
        {
            // Reads a full code point so a character outside the Basic Multilingual Plane stays
            // whole.
            titleCodePoint[0] = title.codePointAt(0);

            // Any Unicode digit counts, so "2001" and "7 Days" both fall under "#".
            if (Character.isDigit(titleCodePoint[0]))
                sectionTitle = "#";
            else
            {
                titleCodePoint[0] = Character.toUpperCase(titleCodePoint[0]);
                sectionTitle = new String(titleCodePoint, 0, 1);
            }
        }
        else
            sectionTitle = "";

        return sectionTitle;
    }
}
