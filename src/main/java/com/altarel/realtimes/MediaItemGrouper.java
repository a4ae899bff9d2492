/*
 * Splits an ordered item list into consecutive ElementalStory runs. An item joins the open story
 * only if StoryLocationMatcher.matchesListItem accepts its location and it falls on the same day
 * as the story's last item. Otherwise the open story is closed and a new one starts with that
 * item. An empty or null list yields no stories.
 */
package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Used by the Story generation algorithm to group items into {@link ElementalStory} instances. This
 * basically groups by location on a per day basis.
 */
public class MediaItemGrouper {

    public static List<ElementalStory> groupMediaItems(List<MediaItem> items) {
        List<ElementalStory> stories = new ArrayList<ElementalStory>();
        if (items == null || items.size() == 0) {
            return stories;
        }

        ElementalStory story = null;
        for (int i = 0; i < items.size(); i++) {
            MediaItem item = items.get(i);
            // The flag is new for each item. matchesListItem sets it when the item was accepted
            // through a following item's location; its own location is then kept out of the
            // story's locations.
            boolean[] byLocation = new boolean[1];

            if (story == null) {
                story = new ElementalStory(item);
            }
            else if (canJoinStory(story, items, i, byLocation)) {
                story.addMediaItem(item);
                if (!byLocation[0]) {
                    story.addItemToLocation(item);
                }
            }
            else {
                stories.add(story);
                story = new ElementalStory(item);
            }
        }
        // The last open story is added here; for a non-empty list the first item always opens a
        // story, so it is never null at this point.
        stories.add(story);
        return stories;
    }

    private static boolean canJoinStory(ElementalStory story, List<MediaItem> items, int i, boolean[] byLocation) {
        if (story == null) {
            return false;
        }

        MediaItem item = items.get(i);

        Date date = item.getCreationDate();
        Date lastDate = null;
        if (story.getLastItem() != null) {
            lastDate = story.getLastItem().getCreationDate();
        }

        boolean sameLocation = StoryLocationMatcher.matchesListItem(story, items, i, byLocation);
        // Both tests must pass; the location test runs first and may set the flag even when the
        // day test then fails.
        boolean sameCluster = StoryGrouper.isSameDay(date, lastDate);

        return sameLocation && sameCluster;
    }
}
