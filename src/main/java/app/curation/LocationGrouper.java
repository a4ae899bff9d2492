package app.curation;

import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.Date;
import java.util.List;

public class LocationGrouper {

    // a photo more than 22.5 kilometers from the group may be skipped if a following photo is back at the group's
    // location and is within one hour of the group's last photo, or the travel speed to this photo is over 900 km/h
    private static final double SKIP_PHOTO_WITH_DISTANCE_FROM_CENTER = 22.5; // km
    private static final int SKIP_CONSECUTIVE_PHOTO_WITH_TRAVEL_SPEED = 900; // km/h
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final int SKIP_CONSECUTIVE_PHOTO_IF_OVER_1_HOUR_APART = 60 * 60 * 1000;

    // if a photo is more than 2.5 kilometers away from the center point, we'll consider it a different location
    private static final double SAME_LOCATION_BLOCK_SIZE = 5.0d / 2.0d;

    static boolean isSameLocation(MediaItemGroup group, MediaItem entity) {
        boolean isSame = false;

        // Distance is tried first; a place name match is the fallback when coordinates are missing
        // or too far apart.
        if (group.hasGeoLocation() && entity.hasGeoLocation()) {
            isSame = group.getLocations().matchesItem(entity, SAME_LOCATION_BLOCK_SIZE);
        }

        if (!isSame) {
            String placeName = entity.getLocationName();
            if (placeName != null) {
                isSame = group.getLocations().containsName(placeName);
            }
        }

        return isSame;
    }

    private static double locationDistance(MediaItemGroup group, MediaItem mediaItem) {
        return group.getLocations().distanceFromCenter(mediaItem.getLocation());
    }

    private static long timeDifferenceMillis(MediaItemGroup group, MediaItem currentMediaItem){
        Date lastDate = group.getLastItem().getReleaseDateOrInsertion();
        Date currentDate = currentMediaItem.getReleaseDateOrInsertion();
        // Absolute difference, so the order of the two photos does not matter.
        return Math.abs(lastDate.getTime() - currentDate.getTime());
    }

    private static double travelSpeed(MediaItemGroup group, MediaItem currentMediaItem){
        // Divides by 3.6E06 ms per hour to get hours; equal timestamps give zero hours and an
        // infinite speed, which passes the speed test.
        double timeDifference = timeDifferenceMillis(group, currentMediaItem) / 3.6E06;
        double distanceKm = locationDistance(group, currentMediaItem);
        return distanceKm / timeDifference;
    }

    /**
     * Decides whether the photo at index i may stay in the given location group.
     * @param group the current location group
     * @param entities the photos being grouped
     * @param i the index of the photo to check
     * @param ignoreBubble set to true when the photo is skipped because a following photo belongs to the group
     * @return true if the photo belongs to the group or may be skipped
     */
    static boolean isInSameGroup(MediaItemGroup group, List<? extends MediaEntity2> entities, int i, boolean[] ignoreBubble) {
        MediaItem mediaItem = (MediaItem) entities.get(i);

        if (isSameLocation(group, mediaItem)) {
            return true;
        }

        final int nextIndex = i + 1;
        // Only the next two photos are examined, and both may be null at the end of the list.
        MediaItem nextMediaItem = nextIndex < entities.size() ?
                (MediaItem) entities.get(nextIndex)
                : null;

        final int nextNextIndex = i + 2;
        MediaItem nextNextMediaItem = nextNextIndex < entities.size() ?
                (MediaItem) entities.get(nextNextIndex)
                : null;

        // The photo stays when it has no place name to compare, or it has no coordinates, or it
        // lies within 22.5 km of the group.
        if (!((group.hasLocationPlaceNames() && mediaItem.getLocationName() != null) ||
                (group.hasGeoLocation() && mediaItem.hasGeoLocation() && !(locationDistance(group, mediaItem) <= SKIP_PHOTO_WITH_DISTANCE_FROM_CENTER)))) {
            /**
             * Add the photo to the current bubble if the photo does not have location, or is very close to the bubble center
             */
            return true;
        } else {
            /**
             * The photo may be skipped if one of the next two photos is at the group's location and either:
             * 1. that photo is within one hour of the group's last photo, or
             * 2. the travel speed from the group to this photo is more than 900 km/h
             */
            MediaItem consecutivePhotoWithinDistance = null;
            if (nextMediaItem != null && isSameLocation(group, nextMediaItem)) {
                consecutivePhotoWithinDistance = nextMediaItem;
            } else if (nextNextMediaItem != null && isSameLocation(group, nextNextMediaItem)) {
                consecutivePhotoWithinDistance = nextNextMediaItem;
            }

            if (consecutivePhotoWithinDistance != null) {
                if (timeDifferenceMillis(group, consecutivePhotoWithinDistance) <= SKIP_CONSECUTIVE_PHOTO_IF_OVER_1_HOUR_APART ||
                        travelSpeed(group, mediaItem) > SKIP_CONSECUTIVE_PHOTO_WITH_TRAVEL_SPEED) {
                    // The array element acts as an out parameter telling the caller this photo was
                    // skipped rather than matched.
                    ignoreBubble[0] = true;
                    return true;
                }
            }
        }

        return false;
    }
}
