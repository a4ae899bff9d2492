package com.altarel.realtimes;

import app.curation.MediaGroupTitles;

import com.altarel.realtimes.internal.BufferedMediaItemProvider;

import java.util.Date;
import java.util.List;

/**
 * @hide
 *
 * Provides location matching algorithms for consideration for inclusion in a Story.
 */
class StoryLocationMatcher {

    /**
     * Radius passed to isNearItem around the story's last location.
     */
    private static final double PULL_RADIUS_MILES = 2.5;
    /**
     * Items farther than this from the story centroid need look-ahead confirmation.
     */
    private static final double LOOKAHEAD_DISTANCE = 22.5;
    /**
     * One hour.
     */
    private static final long MAXIMUM_TIME_DIFF_MS = 60 * 60 * 1000L;
    /**
     * Speed limit in distance units per hour; faster movement between story and item is treated as
     * travel.
     */
    private static final double KPH_THRESHOLD = 900;

    /**
     * Util for checking if a story's location matches a media item
     */
    static boolean matchesLocation(Story story, MediaItem mediaItem) {
        // A geographic miss still falls back to a place-name match.
        boolean nearLocation;
        // first check if we are near the location
        if (story.hasGeoLocation() && mediaItem.hasGeoLocation()) {
            nearLocation = story.getLocations().isNearItem(mediaItem, PULL_RADIUS_MILES);
        } else {
            nearLocation = false;
        }

        if (!nearLocation) {
            // check if we have the same place name
            String placeName = mediaItem.getPlaceName();
            if (placeName != null) {
                nearLocation = story.getLocations().containsPlaceName(placeName);
            }
        }
        return nearLocation;
    }

    /**
     * @return distance between media item and the story
     */
    private static double distanceToStory(Story story, MediaItem mediaItem) {
        // distance between media item and the story's centroid
        return story.getLocations().distanceTo(mediaItem.getLocation());
    }

    /**
     * @return time gap between a media item and a story based on the last item
     */
    private static long timeGapMillis(Story story, MediaItem mediaItem) {
        // Time gap between media item and last item in milliseconds
        return Math.abs(story.getLastItem().getCreationDate().getTime() - mediaItem.getCreationDate().getTime());
    }

    private static double travelSpeed(Story story, MediaItem mediaItem) {
        long gapMillis = timeGapMillis(story, mediaItem);
        // A zero gap gives gapHours 0 and an infinite speed, which passes the threshold.
        double gapHours = gapMillis / (1000.0 * 60 * 60);
        double gapDistance = distanceToStory(story, mediaItem);
        return gapDistance / gapHours;
    }

    /**
     * Checks if the currently selected item matches the current story, either in place, by time, or by velocity movement
     * The media item that matches the story must be either the next or the second item.
     * @param story story being built
     * @param mediaCursor used to browse media items
     * @param byLocation[0] is true if matches by location
     * @return true if matches
     */
    static boolean matchesCursorItem(Story story, BufferedMediaItemProvider mediaCursor, boolean[] byLocation) {
        // When neither place names nor a distant geolocation apply, the item is accepted without
        // any location check.
        MediaItem currentItem = mediaCursor.getMediaItem();
        // look ahead when place names are available or the item is far from the story
        boolean usePlaceNames = story.hasLocationPlaceNames()
                                    && currentItem.getPlaceName() != null;
        boolean useGeoLocation = story.hasGeoLocation() && currentItem.hasGeoLocation();
        if (usePlaceNames ||
                (useGeoLocation && !(distanceToStory(story, currentItem) <= LOOKAHEAD_DISTANCE))) {

            // either the next item or the next one after that has some place name or gps (that matches the current story)
            MediaItem item = mediaCursor.getMediaItemAt(1);
            if (item == null) {
                return false;
            }
            MediaItem item2 = mediaCursor.getMediaItemAt(2);
            MediaItem matchItem;
            if (matchesLocation(story, item)) {
                matchItem = item;
            } else {
                //  the next item doesn't match but maybe item2
                if (item2 != null && matchesLocation(story, item2)) {
                    matchItem = item2;
                } else {
                    matchItem = null;
                }
            }

            // is the match within 1 hour of the story or is the media item moving at high velocity?
            boolean matchByTime = false;
            if (matchItem != null) {
                // The time check uses the matched look-ahead item, but the speed check uses the
                // current item.
                matchByTime = timeGapMillis(story, matchItem) <= MAXIMUM_TIME_DIFF_MS
                || travelSpeed(story, currentItem) > KPH_THRESHOLD;
            }

            if (matchByTime) {
                // need this special flag here to tell caller to not add the item's location later...
                byLocation[0] = true;
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Checks if the currently selected item matches the current story, either in place, by time, or by velocity movement
     * The media item that matches the story must be either the next or the second item.
     * @param story story being built
     * @param itemList list of media items
     * @param pos position of this item being matched
     * @param byLocation[0] is true if matches by location
     * @return true if matches
     */

    static boolean matchesListItem(Story story, List<MediaItem> itemList, int pos, boolean[] byLocation) {
        // Same rule as matchesCursorItem but on a list, with a direct location match tried first.
        MediaItem currentItem = itemList.get(pos);


        // look ahead when place names are available or the item is far from the story
        boolean usePlaceNames = story.hasLocationPlaceNames()
                && currentItem.getPlaceName() != null;
        boolean useGeoLocation = story.hasGeoLocation() && currentItem.hasGeoLocation();

        if (matchesLocation(story, currentItem)) {
            return true;
        }


        // Look-ahead items beyond the list end are null and simply never match.
        MediaItem item = pos + 1 < itemList.size() ? itemList.get(pos + 1) : null;
        MediaItem item2 = pos + 2 < itemList.size() ? itemList.get(pos + 2) : null;
        if (usePlaceNames ||
                (useGeoLocation && !(distanceToStory(story, currentItem) <= LOOKAHEAD_DISTANCE))) {

            // either the next item or the next one after that has some place name or gps (that matches the current story)

            MediaItem matchItem;
            if (item != null && matchesLocation(story, item)) {
                matchItem = item;
            } else {
                //  the next item doesn't match but maybe item2
                if (item2 != null && matchesLocation(story, item2)) {
                    matchItem = item2;
                } else {
                    matchItem = null;
                }
            }

            // is the match within 1 hour of the story or is the media item moving at high velocity?
            boolean matchByTime = false;
            if (matchItem != null) {
                matchByTime = timeGapMillis(story, matchItem) <= MAXIMUM_TIME_DIFF_MS
                    || travelSpeed(story, currentItem) > KPH_THRESHOLD;
            }

            if (matchByTime) {
                // need this special flag here to tell caller to not add the item's location later...
                byLocation[0] = true;
                return true;
            }
            return false;
        }
        // No comparable place name or the item lies within LOOKAHEAD_DISTANCE, so it is accepted.
        return true;
    }

    /**
     * Hail Mary for items at different locations but same day -- the next same-day items (up to three)
     * that have a location must be within 60 of the given location.
     * @param mediaCursor iteration of media items provider
     * @param location location at current position
     * @return true if item is at location.
     */
    public static boolean isNearNextItems(BufferedMediaItemProvider mediaCursor, Location location) {
        // Items of this day without location are accepted; items with location
        // only if they are close enough.
        int searchDepth = 1;
        // At most three following items are inspected and scanning stops at the first other-day
        // item.
        final int FORWARD_LOOK_LIMIT = 3;
        final double SAME_DAY_PROXIMITY = 60;

        // Without a reference location every item counts as near.
        if (location == null) {
            return true;
        }
        MediaItem firstMediaItem = mediaCursor.getMediaItem();
        for (; searchDepth <= FORWARD_LOOK_LIMIT; ++searchDepth) {
            MediaItem nextItem = mediaCursor.getMediaItemAt(searchDepth);
            if (nextItem == null) break; // no more
            // Each next item is compared with the cursor's current item for the day, not with its
            // predecessor.
            Date d = firstMediaItem.getCreationDate();
            Date nd = nextItem.getCreationDate();
            if (!MediaGroupTitles.sameDay(d, nd)) {
                break;
            }
            Location nextLocation = nextItem.getLocation();
            if (nextLocation != null) {
                // was the tag created pretty close to the first one?
                double distance = location.distanceTo(nextLocation);
                // Items without a location never cause rejection.
                if (distance > SAME_DAY_PROXIMITY) return false;
            }

        }

        return true;
    }
}
