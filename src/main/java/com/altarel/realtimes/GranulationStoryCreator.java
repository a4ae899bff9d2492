package com.altarel.realtimes;

import android.content.Context;

import com.altarel.realtimes.internal.BufferedMediaItemProvider;
import com.altarel.util.RtLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Greedy time-and-distance grouping whose thresholds scale with the builder's granulation factor,
 * expected in 0..1.
 */
public class GranulationStoryCreator implements StoryCreator {

    @Override
    public List<Story> createStories(StoryBuilder builder) {
        // this list will hold final clusters until the end of algorithm
        List<Story> stories = new ArrayList<Story>();

        int minItemsInEvent = builder.getMinMediaItemsPerStory();
        int maxItemsInEvent = builder.getMaxMediaItemsPerStory();

        RtLogger.debug("RTSDK-StoryCreation", "Starting REALTIMES event grouping! Version: " + VersionInfo.SDK_VERSION + " Important thresholds"
                + " - minItemsInEvent: " + minItemsInEvent
                + " maxItemsInEvent: " + maxItemsInEvent);

        // Refresh the time zone offset.
        StoryTitles.zoneOffsetMillis = StoryTitles.calendar.get(java.util.Calendar.ZONE_OFFSET);
        Context context = builder.getContext();

        // Items are read in provider order; the window checks assume consecutive items are close
        // in time.
        BufferedMediaItemProvider mediaCursor = new BufferedMediaItemProvider(builder.getMediaItemProvider());
        boolean cursorIsValid = mediaCursor.moveToFirst();

        Story currentGroup = null;
        while (cursorIsValid) {
            MediaItem currentItem = mediaCursor.getMediaItem();
            // Null items and items without a creation date are skipped without closing the current
            // group.
            if (currentItem == null) {
                cursorIsValid = mediaCursor.moveToNext();
                continue;
            }

            Date currentItemDate = currentItem.getCreationDate();
            if (currentItemDate == null) {
                RtLogger.warn("RTSDK-StoryCreation", "Ignoring the MediaItem , since there was no creation date specified ");
                cursorIsValid = mediaCursor.moveToNext();
                continue;
            }
            boolean groupItem;
            if (currentGroup != null) {
                MediaItem lastItemInGroup = currentGroup.getLastItem();
                Date lastItemInGroupDate = lastItemInGroup.getCreationDate();
                // The story window is measured from the group's first item, so a chain of close
                // items still cannot span more than that window.
                Date groupStartDate = currentGroup.getMediaItems().get(0).getCreationDate();

                // Calculate granulation factor and make the grouping decision
                float granulationFactor = builder.getGranulationFactor();
                groupItem = isWithinEventWindow(lastItemInGroupDate, currentItemDate, granulationFactor)
                        && isWithinStoryWindow(groupStartDate, currentItemDate, granulationFactor)
                        && isSameLocation(lastItemInGroup, currentItem, granulationFactor);
            } else {
                groupItem = false;
            }

            if (groupItem) {
                currentGroup.addMediaItem(currentItem);
                // Update location associations
                currentGroup.addItemToLocation(currentItem);
            }

            // A full group is closed even when the current item joined it; the next group then
            // starts with the item after it.
            if (!groupItem || (currentGroup != null && currentGroup.getCount() >= maxItemsInEvent)) {
                // Groups below the minimum size are dropped silently; the current item still
                // starts a new group.
                if ((currentGroup != null) && (currentGroup.getCount() >= minItemsInEvent)) {
                    RtLogger.debug("RTSDK-StoryCreation", "Group item is false, Cluster size is: " + currentGroup.getCount());
                    StoryTitles.finalizeStory(currentGroup, null, context, builder);
                    // Add the group to final clusters
                    stories.add(currentGroup);
                    RtLogger.debug("RTSDK-StoryCreation", "Added group to final list and notified story builder!");
                    builder.getStoryConsumer()
                            .onStoryCreated(builder, currentGroup);
                }
                // Create a new group, unless the item is already in the closed one
                currentGroup = groupItem ? null : StoryTitles.createStory(currentItem, StoryType.HOME_EVENT);
            }

            // Move to the next item
            cursorIsValid = mediaCursor.moveToNext();
        }

        // Add the last group if it meets the minimum size criteria
        if ((currentGroup != null) && (currentGroup.getCount() >= minItemsInEvent)) {
            // Same minimum as inside the loop; a single trailing item is kept only when the
            // minimum is 1 or less.
            StoryTitles.finalizeStory(currentGroup, null, context, builder);// Finalize the last event
            stories.add(currentGroup);
            builder.getStoryConsumer().onStoryCreated(builder, currentGroup);
        }

        return stories;
    }

    // Method to check if two dates are within a certain time window
    private boolean isWithinEventWindow(Date date1, Date date2, float granulationFactor) {
        long millisecondsDifference = Math.abs(date1.getTime() - date2.getTime());
        // 15 minutes to 2 hours
        double thresholdMilliseconds = interpolate(granulationFactor, 0, 1, 900000, 7200000);

        return millisecondsDifference < thresholdMilliseconds;
    }

    // Method to check if two dates are within a certain larger time window
    private boolean isWithinStoryWindow(Date date1, Date date2, float granulationFactor) {
        long millisecondsDifference = Math.abs(date1.getTime() - date2.getTime());
        // 3 hours to 48 hours
        double thresholdMilliseconds = interpolate(granulationFactor, 0, 1, 10800000, 172800000);
        return millisecondsDifference < thresholdMilliseconds;
    }

    // Method to check if two media items are close in distance
    private boolean isSameLocation(MediaItem item1, MediaItem item2, float granulationFactor) {
        // Tolerance compare because the factor is a float; at the top factor location is not checked at
        // all.
        if (Math.abs(granulationFactor - 1) < 0.00001f) {
            return true; // Ignore for a factor of 1.0 (Global Max Zoom level)
        }
        if (!item2.hasGeoLocation() || !item1.hasGeoLocation()) {
            return true; // Ignore for non geo tagged items
        }

        // Radius goes from 3.10686 at factor 0 to 31.0686 at factor 1, in miles, as Location.isWithinRadius takes it.
        double thresholdDistance = interpolate(granulationFactor, 0, 1, 3.10686, 31.068600000000004);
        return item2.getLocation().isWithinRadius(item1.getLocation(), thresholdDistance);
    }

    // Interpolate the granulation event grouping params based on the granulation factor
    private double interpolate(double x, double x1, double x2, double y1, double y2) {
        // Not clamped: x outside x1..x2 extrapolates beyond the end values.
        return y1 + ((x - x1) * (y2 - y1)) / (x2 - x1);
    }

}
