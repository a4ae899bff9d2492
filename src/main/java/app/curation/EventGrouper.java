package app.curation;

import com.altarel.IMP.medialibrary.ElementalEventItemGroup;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventGrouper {

    /**
     * Media is walked in list order and split whenever an item cannot join the running group, so
     * input should already be sorted by date. Empty or null input gives an empty list.
     */
    public static List<ElementalEventItemGroup> groupIntoEvents(List<MediaItem> media) {
            final List<ElementalEventItemGroup> groups = new ArrayList<>();
            if (media == null || media.size() == 0) {
                return groups;
            }

            ElementalEventItemGroup group = null;
            for (int i = 0; i < media.size(); i++) {
                MediaItem current = media.get(i);
                // Single-element array so canJoinGroup can report a location split back to the
                // caller.
                final boolean[] split = new boolean[1];
                if (group == null) {
                    group = new ElementalEventItemGroup(current);
                } else if (canJoinGroup(group, media, i, split)) {
                    group.addMediaItem(current);
                    // If we have a location boundary, keep joining until we reach same day, BUT don't set the location
                    if (!split[0]) {
                        group.addItemToLocation(current);
                    }
                } else {
                    // Complete the Group & Start your own!
                    groups.add(group);
                    group = new ElementalEventItemGroup(current);
                }
            }
            // Once we are at the end of the list, make sure we finish off the last group
            groups.add(group);
        return groups;
    }

    /**
     * @param split changed to true if a location split has happened
     */
    private static boolean canJoinGroup(ElementalEventItemGroup group, List<MediaItem> media, int index, boolean[] split) {
        if (group == null) {
            return false;
        }

        MediaItem current = media.get(index);
        Date lastDate = null;

        if(group.getLastItem() != null) {
            lastDate = group.getLastItem().getReleaseDateOrInsertion();
        }

        // Location grouping - if location is far away, don't join
        boolean sameGroup = LocationGrouper.isInSameGroup(group, media, index, split);
        // Default is Date grouping
        boolean sameDay = MediaGroupTitles.sameDay(current.getReleaseDateOrInsertion(), lastDate);

        return sameGroup && sameDay;
    }

}
