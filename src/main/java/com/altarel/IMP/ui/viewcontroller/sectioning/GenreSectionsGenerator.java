package com.altarel.IMP.ui.viewcontroller.sectioning;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Given a list of media items, this utility class partitions the list into sections
 * that are based on the item's artist (genre).
 */
public final class GenreSectionsGenerator extends SectionsGenerator {

    private final Collator collator;
    private final Locale locale;

    public GenreSectionsGenerator() {
        this.locale = Locale.getDefault();
        this.collator = Collator.getInstance(locale);
        this.collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        // With PRIMARY strength, case and accents are ignored, so "Rock" and "rock" share one
        // section.
        this.collator.setStrength(Collator.PRIMARY);
    }

    /**
     * Overrides base class
     */
    @Override
    List<Section> buildSections(List<MediaEntity> entities) {
        ArrayList<Section> sections = new ArrayList<Section>();
        Section section = null;

        String lastArtistId = null;
        int index = 0;
        int count = 0;
        for (MediaEntity entity : entities) {
            MediaItem mediaItem = (MediaItem) entity;

            // start a new section if not the same artist as the previous
            String artistId = mediaItem.getArtistId();
            if (!collatorEquals(artistId, lastArtistId)) {
                if (section != null) {
                    section.setCount(count);
                }

                lastArtistId = artistId;
                // A null artist id becomes "" for both title and key, and sorts under "".
                section = new Section(index, artistId, artistId);
                section.setSortValue(firstLetterUpper(artistId));
                sections.add(section);
                count = 0;
            }

            // update state for next iteration
            index++;
            count++;
        }

        if (section != null) {
            section.setCount(count);
        }
        // remove empty trailing section
        removeEmptyLastSection(sections);

        return sections;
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

    private String firstLetterUpper(String str) {
        return str != null && str.length() >= 1 ? str.substring(0, 1).toUpperCase(this.locale) : "";
    }

}
