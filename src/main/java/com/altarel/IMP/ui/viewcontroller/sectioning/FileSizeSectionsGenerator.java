package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import bd.com.robi.mydrive.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Given a list of media items, this utility class partitions the list into sections
 * that are based on the size of each media item.
 */
public final class FileSizeSectionsGenerator extends SectionsGenerator {

    /**
     * Internal structure that defines the name and minimum size of a group of items.
     */
    private static final class SizeGroup {

        int titleResId;
        int shortTitleResId;
        long minSize;

        SizeGroup(int resId, int shortResId, long size) {
            titleResId = resId;
            shortTitleResId = shortResId;
            minSize = size;
        }

    }

    // NOTE: groups are to be ordered from the largest size to the smallest size
    //
    private SizeGroup[] groups = new SizeGroup[] {
            new SizeGroup(R.string.afsgr_size_grouping_1, R.string.afsgr_size_grouping_1_short, 4L*1024*1024*1024), // > 4 GB
            new SizeGroup(R.string.afsgr_size_grouping_2, R.string.afsgr_size_grouping_2_short, 3L*1024*1024*1024), // 3-4 GB
            new SizeGroup(R.string.afsgr_size_grouping_3, R.string.afsgr_size_grouping_3_short, 2L*1024*1024*1024), // 2-3 GB
            new SizeGroup(R.string.afsgr_size_grouping_4, R.string.afsgr_size_grouping_4_short, 1L*1024*1024*1024), // 1-2 GB
            new SizeGroup(R.string.afsgr_size_grouping_5, R.string.afsgr_size_grouping_5_short, 750L*1024*1024),     //  750MB-1GB
            new SizeGroup(R.string.afsgr_size_grouping_6, R.string.afsgr_size_grouping_6_short, 500L*1024*1024),     //  500-750MB
            new SizeGroup(R.string.afsgr_size_grouping_7, R.string.afsgr_size_grouping_7_short, 250L*1024*1024),     //  250-500MB
            new SizeGroup(R.string.afsgr_size_grouping_8, R.string.afsgr_size_grouping_8_short, 100L*1024*1024),     //  100-250MB
            new SizeGroup(R.string.afsgr_size_grouping_9, R.string.afsgr_size_grouping_9_short, 50L*1024*1024),      //  50-100MB
            new SizeGroup(R.string.afsgr_size_grouping_10, R.string.afsgr_size_grouping_10_short, 25L*1024*1024),  // 25-50MB
            new SizeGroup(R.string.afsgr_size_grouping_11, R.string.afsgr_size_grouping_11_short, 10L*1024*1024),  // 10-25MB
            new SizeGroup(R.string.afsgr_size_grouping_12, R.string.afsgr_size_grouping_12_short, 5L*1024*1024),   // 5-10MB
            new SizeGroup(R.string.afsgr_size_grouping_13, R.string.afsgr_size_grouping_13_short, 1L*1024*1024),   // 1-5MB
            new SizeGroup(R.string.afsgr_size_grouping_14, R.string.afsgr_size_grouping_14_short, 0L),             // up to 1MB
            new SizeGroup(R.string.afsgr_size_grouping_15, R.string.afsgr_size_grouping_15_short, -1L),            // zero or unknown size
    };

    private Context context;


    public FileSizeSectionsGenerator(Context context) {
        super();

        // The application context is kept so the generator does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Overrides base class
     */
    @Override
    List<Section> buildSections(List<MediaEntity> entities) {
        ArrayList<Section> sections = new ArrayList<Section>();
        Section section = null;

        SizeGroup currGroup = null;
        int index = 0;
        int count = 0;

        for (MediaEntity entity : entities) {
            MediaItem mediaItem = (MediaItem) entity;

            // start a new section when the size group changes
            SizeGroup nextGroup = getSizeGroup(mediaItem.getFileSize());
            // Groups are compared by reference, which works because each item maps to a shared
            // element of groups.
            if (nextGroup != currGroup) {
                if (section != null) {
                    section.setCount(count);
                }

                currGroup = nextGroup;
                String formatted = context.getString(currGroup.titleResId);
                section = new Section(index, formatted, formatted);
                section.setSortValue(currGroup.minSize);
                section.setDetail(context.getString(currGroup.shortTitleResId));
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

    // determine the size group enclosing the given size
    private SizeGroup getSizeGroup(long itemSize) {
        for (SizeGroup group : groups) {
            if (itemSize > group.minSize) {
                return group;
            }
        }

        // no group matched: fall back to the last one
        return groups[groups.length - 1];
    }

}
