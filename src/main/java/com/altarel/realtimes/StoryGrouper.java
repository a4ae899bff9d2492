package com.altarel.realtimes;

import android.content.Context;

import com.altarel.realtimes.internal.BufferedMediaItemProvider;
import com.altarel.util.RtLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The default implementation to group the stories
 */
class StoryGrouper implements StoryCreator {

    static final StoryType homeEventType = StoryType.HOME_EVENT;
    static final StoryType awayEventType = StoryType.AWAY_EVENT;
    static final StoryType tripEventType = StoryType.TRIP_EVENT;

    //=====================================================================================
    // True if the two dates fall on the same local calendar day.
    //=====================================================================================
    static boolean isSameDay(final Date date1, final Date date2) {
        // Identical references, or both null, count as the same day. A single null never matches.
        boolean result = (date1 == date2);
        if (!result && date1 != null && date2 != null) {
            long lDate1Val = date1.getTime();
            long lDate2Val = date2.getTime();
            long lDiffTime = (lDate1Val > lDate2Val) ? (lDate1Val - lDate2Val) : (lDate2Val - lDate1Val);
            // Two instants more than 24 hours apart can never share a calendar day, so the bucket
            // comparison below runs only inside that window.
            if (lDiffTime <= 86400000 /* 24*60*60*1000 */) {
                // The offset is the zone's raw offset captured in createStories, so callers must
                // set StoryTitles.zoneOffsetMillis before calling this.
                lDate1Val += StoryTitles.zoneOffsetMillis; // Add timezone
                // offset
                lDate2Val += StoryTitles.zoneOffsetMillis;
                // Integer division gives a local day index. With an offset of +3600000 (UTC+1),
                // 23:30 UTC and 00:30 UTC the next day shift to 00:30 and 01:30 of the same local
                // day, so they are the same day.
                result = ((lDate1Val / 86400000) == (lDate2Val / 86400000));
            }
        }
        return result;
    }

    /**
     * Returns the user's most frequent location.
     */
    static Location detectHomeLocation(final StoryBuilder builder) {

        Location homeLocation = null;

        LocationCell cell = null;

        final LocationCellMap cellMap = new LocationCellMap();

        final MediaItemProvider provider = builder.getMediaItemProvider();

        boolean moved = provider.moveToFirst();
        while (moved) {

            MediaItem item = provider.getMediaItem();
            if (item == null) {
                moved = provider.moveToNext();
                continue;
            }

            final Location location = item.getLocation();
            if (location != null) {

                // Consecutive items usually stay near the previous cell, so the map lookup is
                // skipped while the current cell still matches.
                if (cell != null) {
                    if (!cell.isNear(location)) {
                        final LocationCell nextCell = cellMap.findCell(location);
                        if (nextCell != null) {
                            // A revisit to an existing cell is recorded only when the walk moves
                            // back into it from another cell.
                            cell = nextCell.recordVisit();
                            cell.addLocation(location);
                        } else {
                            cell = new LocationCell(location);
                            cellMap.addCell(cell);
                        }
                    } else {
                        cell.addLocation(location);
                    }

                } else {
                    cell = cellMap.findCell(location);
                    if (cell == null) {
                        cell = new LocationCell(location);
                        cellMap.addCell(cell);
                    } else {
                        cell.addLocation(location);
                    }
                }
            }

            moved = provider.moveToNext();
        }

        // A home is reported only when at least 10 located items were bucketed. With fewer, this
        // returns null and the builder is left untouched.
        if (cellMap.getTotalPopulation() >= 10) {

            final LocationCell topCell = cellMap.getTopCell();
            if (topCell != null) {

                // The top cell's center keeps its coordinates but takes its place names from the
                // stored location closest to it.
                Location mostRelevantLocation = null;
                final Location center = topCell.getCenter();

                final ArrayList<Location> locations = topCell.getLocations();
                if (locations != null) {

                    final double lat2 = center.getLatitude();
                    final double lon2 = center.getLongitude();

                    double smallestDistance = Double.MAX_VALUE;
                    double distance;

                    Iterator<Location> iter = locations.iterator();
                    while (iter.hasNext()) {
                        final Location location = iter.next();

                        final double lat1 = location.getLatitude();
                        final double lon1 = location.getLongitude();

                        final double latDistance = Location.latitudeDistance(lat1,
                                lat2);
                        final double lonDistance = Location.longitudeDistance(lon1,
                                lon2, lat1, lat2);
                        // Planar distance built from separate latitude and longitude components.
                        // The smallest value wins, and on ties the first location found is kept.
                        distance = Math.sqrt((latDistance * latDistance)
                                + (lonDistance * lonDistance));

                        if (smallestDistance > distance) {
                            smallestDistance = distance;
                            mostRelevantLocation = location;
                        }
                    }
                }

                if (mostRelevantLocation != null) {
                    center.setCity(mostRelevantLocation.getCity());
                    center.setCountry(mostRelevantLocation.getCountry());
                    center.setPlacename(mostRelevantLocation.getPlacename());
                    center.setRegion(mostRelevantLocation.getRegion());

                }
                // The center object of the top cell is itself returned and stored. The name
                // setters above therefore change that cell's center in place.
                homeLocation = center;
                builder.setHomeLocation(homeLocation);
            }
        }

        return homeLocation;
    }

    //

    private static void notifyStoriesCreated(
            final StoryBuilder builder,
            final List<Story> stories) {
        for (final Story story : stories) {
            notifyStoryCreated(builder,story);
        }
    }

    private static void notifyStoryCreated(
            final StoryBuilder builder,
            final Story story) {
        if (builder.getStoryConsumer() != null){
            builder.getStoryConsumer().onStoryCreated(builder, story);
        }

    }

    //

    private static boolean isCountGapReached(
            final Story story,
            final List<Story> events,
            final int minCountGap) {
        boolean result = false;

        int count = events.size();
        if (count == 0) {
            result = false;

        } else {
            final Story event = events.get(events.size() - 1);
            // The trip must hold at least the given number of items more than the last held event.
            // Only then are the held events published alongside the trip. With an empty list there
            // is nothing to publish, so the result is false.
            result = story.getCount() - event.getCount() >= minCountGap;
        }

        return result;
    }

    //

    private static boolean reachesThreshold(
            final Story story,
            final Location homeLocation,
            final int minItemsInTripOrHomeEvent,
            final int minItemsInAwayFromHomeEvent) {
        // A null story never reaches the threshold, which lets callers pass a cluster that has not
        // been started yet.
        boolean result = (story != null);
        if (result) {
            // The story's location center is compared against home, and far stories need the
            // larger count.
            final int threshold = (isStoryFarFrom(story, homeLocation) ? minItemsInAwayFromHomeEvent
                    : minItemsInTripOrHomeEvent);

            result = (story.getCount() >= threshold);
        }
        return result;
    }

    //

    static boolean isFarFrom(final Location location, final Location anchorLocation) {
        boolean result = false;
        if (anchorLocation != null && location != null) {
            if (location.hasGeoLocation()) {
                // 60.0 is the radius used throughout this class for "near home". Items without geo
                // data, or with no anchor, are never far.
                result = !anchorLocation.isWithinRadius(location,
                        60.0);
            }
        }
        return result;
    }

    //

    static boolean isStoryFarFrom(final Story story, final Location anchorLocation) {
        boolean result = false;

        // The story must have a locations object. Only its center may be null.
        final Location storyLocation = story.getLocations().getCenter();

        if (storyLocation != null && anchorLocation != null) {
            if (storyLocation.hasGeoLocation()) {
                result = !anchorLocation.isWithinRadius(storyLocation,
                        60.0);
            }
        }

        return result;
    }

    //
    // Distributes the media items over different stories based on
    // following parameters:
    // 1. time-based clustering i.e. if the next item is taken within 48
    // hours (or on the same day), group it together
    // 2. location: the second parameter is location clustering.
    //=====================================================================================
    @Override
    public List<Story> createStories(final StoryBuilder builder) {

        final List<Story> nonFinalizedStories = new ArrayList<Story>();
        final List<Story> stories = new ArrayList<Story>();

        final int minMediaItemsPerStory = builder.getMinMediaItemsPerStory();
        // an away-from-home event needs more than twice the minimum
        // number of items
        final int minItemsInAwayFromHomeEvent = minMediaItemsPerStory * 2 + 1;

        final int maxItemsInTripOrHomeEvent = builder.getMaxMediaItemsPerStory();

        // an away-from-home event holds at most 60% of the maximum
        // number of items
        final int maxItemsInAwayFromHomeEvent = (int) (maxItemsInTripOrHomeEvent * 0.6f);
        // If the away cap would not exceed the minimum, an away cluster could never both fill and
        // qualify, so far-from-home items start no new cluster at all (see the creation guard
        // below).
        final boolean awayEventsAllowed = maxItemsInAwayFromHomeEvent > minMediaItemsPerStory;

        // 1. Get the home, if available
        //

        RtLogger.debug("RTSDK-StoryCreation", "Starting REALTIMES GROUPING! "
                + "Version: " + VersionInfo.SDK_VERSION
                + " Important thresholds - " + "minItemsInTripOrHomeEvent: " + minMediaItemsPerStory + " "
                + "minItemsInAwayFromHomeEvent: " + minItemsInAwayFromHomeEvent + " "
                + "maxItemsInTripOrHomeEvent: " + maxItemsInTripOrHomeEvent);

        // This has to run before any isSameDay call in the loop, because those calls read this
        // offset.
        StoryTitles.zoneOffsetMillis = StoryTitles.calendar.get(Calendar.ZONE_OFFSET);

        Location homeLocation = null;
        if (builder.doesUseHomeLocation()) {
            homeLocation = builder.getHomeLocation();
        } else {
            homeLocation = detectHomeLocation(builder);
        }

        if (homeLocation != null) {
            RtLogger.debug("RTSDK-StoryCreation", homeLocation.toString());
        }

        //

        final Context context = builder.getContext();

        // 4. Allow indexing into the preloaded Media items.

        //

        final BufferedMediaItemProvider preloaded = new BufferedMediaItemProvider(builder.getMediaItemProvider());

        //
        // 5. Some properties for the current item.
        //

        MediaItem item = null;
        Date creationDate = null;
        Date lastCreationDate = null;
        boolean farFrom = false;

        //
        // 6. Init the clusterer.
        //

        boolean moved = preloaded.moveToFirst();

        // At most one cluster and one trip are open at any time. They overlap, so an item can
        // belong to both.
        Story cluster = null; // the current cluster
        Story tripEvent = null; // the current trip

        while (moved) {

            item = preloaded.getMediaItem();
            if (item == null) {
                moved = preloaded.moveToNext();
                continue;
            }

            creationDate = item.getCreationDate();
            if (creationDate == null) {
                RtLogger.warn("RTSDK-StoryCreation", "Ignoring the MediaItem "
                        + ", since there was no creation date specified "
                );
                moved = preloaded.moveToNext();
                continue;
            }

            // Is this item far from home?
            farFrom = isFarFrom(item.getLocation(), homeLocation);

            // This is a one-element array so that StoryLocationMatcher.matchesCursorItem can
            // report back whether the match relied on the home location. It stays false when that
            // call is not made.
            final boolean[] tmpUseHome = new boolean[1];

            boolean addToCluster = false;
            if (cluster != null) {

                lastCreationDate = null;
                final MediaItem lastItem = cluster.getLastItem();
                if (lastItem != null) {
                    lastCreationDate = lastItem.getCreationDate();
                }

                //
                // is this image location wise near the group of other images?
                // if yes, try adding it
                //
                if (StoryLocationMatcher.matchesLocation(cluster, item)) {
                    final DateRange2 range = new DateRange2(lastCreationDate, creationDate);
                    // With no known home, or away from it, consecutive items up to 48 hours apart
                    // group together. At home they must fall on the same local day.
                    if (homeLocation == null || farFrom) {
                        addToCluster = (range.durationHours() <= 48);
                    } else {
                        addToCluster = isSameDay(creationDate, lastCreationDate);
                    }

                } else if (StoryLocationMatcher.matchesCursorItem(cluster, preloaded,
                        tmpUseHome)) {
                    // the media item itself does not match the location of the
                    // current story, but the provider's items still do

                    addToCluster = isSameDay(creationDate, lastCreationDate);

                } else {
                    addToCluster = false;
                }
            }

            if (addToCluster) {
                cluster.addMediaItem(item);
                // Items matched only through the home location are counted in the story but do not
                // shift its location center.
                if (!tmpUseHome[0]) {
                    cluster.addItemToLocation(item);
                }
            }

            // Either the item did not match the far-out location criterion, or
            // the already detected cluster reached the maximum number of
            // items. In either case, we create a separate cluster.
            if (!addToCluster
                    || cluster != null
                    && cluster.getCount() >= (cluster.getStoryType() == StoryType.AWAY_EVENT ? maxItemsInAwayFromHomeEvent
                    : maxItemsInTripOrHomeEvent)) {

                if (cluster != null) {
                    RtLogger.debug("RTSDK-StoryCreation", "Group item is false, " + "Cluster size is: "
                            + cluster.getCount());
                }
                // The closing cluster is finalized only if big enough. Otherwise it is dropped
                // silently and its items appear in no event story.
                final boolean finished = reachesThreshold(cluster, homeLocation,
                        minMediaItemsPerStory, minItemsInAwayFromHomeEvent);
                if (finished) {

                    RtLogger.debug("RTSDK-StoryCreation", "Should add event is true");

                    // complete populating the cluster (e.g. by adding a title, etc.)
                    StoryTitles.finalizeStory(cluster, homeLocation, context, builder);

                    // While a trip is open, events are held back. They are published only if the
                    // trip ends up large enough compared to the last held event.
                    if (tripEvent != null) {
                        RtLogger.debug("RTSDK-StoryCreation", "Added group to possible list of events since trip is active!");
                        // if a trip has been detected, put the cluster on
                        // hold till the trip finishes or grows too long
                        nonFinalizedStories.add(cluster);
                    } else {
                        // put the event in the final list of events,
                        stories.add(cluster);

                        RtLogger.debug("RTSDK-StoryCreation", "Added group to final list and notified story builder!");

                        // notify listener of the event
                        notifyStoryCreated(builder, cluster);
                    }
                }

                // Depending on distance from Home (when known) create the following :
                //  (a) A home Event (b) An Away from home event (c) a Trip
                StoryType eventTypeToCreate = StoryGrouper.homeEventType;

                // An item without a location starts an away event when the upcoming items are not
                // near home.
                if (farFrom || item.getLocation() == null
                        && !StoryLocationMatcher.isNearNextItems(preloaded, homeLocation)) {
                    // determine if the items will start an away event, if the items are geo located, then compare with 60km
                    eventTypeToCreate = StoryGrouper.awayEventType;
                }
                // A far item with away events disabled leaves the old cluster in place, so the
                // next item is compared against it, unless that cluster was just finalized. An
                // item that filled a finalized cluster starts no new one.
                if (!(addToCluster && finished) && (!farFrom || farFrom && awayEventsAllowed)) {
                    cluster = StoryTitles.createStory(item, eventTypeToCreate);
                } else if (finished) {
                    cluster = null;
                }

            } // G r o u p    i t e m   f a l s e

            // A trip past the maximum is closed only when the current cluster has just started, so
            // an event does not get split across the boundary.
            if (tripEvent != null && tripEvent.getCount() > maxItemsInTripOrHomeEvent) {
                if (cluster != null && cluster.getCount() <= 1) {
                    RtLogger.debug("RTSDK-StoryCreation", "Ending current trip because of max items!");
                    if (tripEvent.getCount() >= minMediaItemsPerStory) {

                        RtLogger.debug("RTSDK-StoryCreation", "Added trip: " + tripEvent.getTitle());
                        StoryTitles.finalizeStory(tripEvent, homeLocation, context, builder);
                        stories.add(tripEvent);
                        // notify listener of the trip
                        notifyStoryCreated(builder, tripEvent);
                    }

                    if (isCountGapReached(tripEvent, nonFinalizedStories, minItemsInAwayFromHomeEvent)) {
                        RtLogger.debug("RTSDK-StoryCreation", "Adding " + nonFinalizedStories.size() + " events during trip");
                        // add the stories from the finalized list
                        notifyStoriesCreated(builder, nonFinalizedStories);
                        stories.addAll(nonFinalizedStories);
                    }

                    nonFinalizedStories.clear();
                    tripEvent = null;

                }
            }

            if (tripEvent == null) {
                // A trip opens only for a far item that was not matched via home. It starts from
                // the current cluster so that the event's earlier items are included.
                if (farFrom && !tmpUseHome[0]) {

                    if (cluster != null && cluster.getCount() > 0) {
                        tripEvent = StoryTitles.copyStory(cluster, StoryGrouper.tripEventType);
                    } else {
                        tripEvent = StoryTitles.createStory(item, StoryGrouper.tripEventType);
                    }
                }

            } else {

                //
                // Was this image added to a cluster? If yes, then the following
                // shouldn't fail
                //
                lastCreationDate = null;

                final MediaItem lastTripItem = tripEvent.getLastItem();
                if (lastTripItem != null) {
                    lastCreationDate = lastTripItem.getCreationDate();
                }

                //
                // New observations:
                // 1. images far from the last image get included if the
                // geo data is null
                // 2. images matched against a home location get included even
                // though they have geo data (that may be incorrect)
                //
                final DateRange2 range = new DateRange2(lastCreationDate, creationDate);
                final long tripDuration = range.durationHours();

                // An item extends the trip if it is far, home-matched or has no geo data. Items
                // without geo data qualify only within 96 hours of the trip's last item.
                if ((tmpUseHome[0] || farFrom || !item.hasGeoLocation())
                        && (item.hasGeoLocation() || tripDuration <= 96)) {

                    final Location tripLocation = tripEvent.getLocations().getCenter();
                    final Location itemLocation = item.getLocation();
                    // After more than 96 hours, a located item must also lie within 60.0 of the
                    // trip's center unless it was home-matched. Otherwise the trip ends.
                    if (tripDuration > 96 && !tmpUseHome[0]
                            && (itemLocation == null || !itemLocation.isWithinRadius(tripLocation, 60.0))) {
                        addToCluster = false;

                    } else {
                        tripEvent.addMediaItem(item);
                        tripEvent.addItemToLocation(item);
                        addToCluster = true;
                    }

                    // check cluster maximums - hmm there might not be one
                    if (!addToCluster || tripEvent.getCount() >= maxItemsInTripOrHomeEvent) {
                        RtLogger.debug("RTSDK-StoryCreation", "Ending trip, size is: " + tripEvent.getCount());
                        boolean straddlesTrip = false;
                        if (tripEvent.getCount() >= minMediaItemsPerStory) {
                            // A cluster holding any item is still open across the trip's end.
                            // Its items are removed from the finished trip and seed the next one,
                            // so no item is published in both trips.
                            if (cluster != null && cluster.getCount() > 0) {

                                straddlesTrip = true;
                                RtLogger.debug("RTSDK-StoryCreation",
                                        "Current event straddles end of trip, removing " + cluster.getCount() + " items from trip!");
                                // current cluster is straddling the current trip/event
                                // remove items in cluster from trip
                                List<MediaItem> clusterItems = cluster.getItems();
                                for (MediaItem clusterItem : clusterItems) {
                                    tripEvent.removeMediaItem(clusterItem);
                                }
                            }

                            RtLogger.debug("RTSDK-StoryCreation", "Adding trip with " + tripEvent.getCount() + " items");
                            // complete populating the cluster (e.g. by adding a title, etc.)
                            StoryTitles.finalizeStory(tripEvent, homeLocation, context, builder);
                            // put the event in the final list of events
                            stories.add(tripEvent);
                            // notify listener of the trip
                            notifyStoryCreated(builder, tripEvent);

                            if (isCountGapReached(tripEvent, nonFinalizedStories, minItemsInAwayFromHomeEvent)) {
                                RtLogger.debug("RTSDK-StoryCreation", "Adding " + nonFinalizedStories.size() + " events during trip");
                                // add the stories from the finalized list
                                notifyStoriesCreated(builder, nonFinalizedStories);
                                stories.addAll(nonFinalizedStories);
                            }

                            nonFinalizedStories.clear();
                        }

                        if (straddlesTrip) {
                            // start a new trip with the cluster if it was
                            // straddling the trip
                            tripEvent = StoryTitles.copyStory(cluster, StoryGrouper.tripEventType);
                        } else if (addToCluster) {
                            // the item is already in the finished trip, so no trip is open now
                            tripEvent = null;
                        } else {
                            // start a new trip with this item
                            tripEvent = StoryTitles.createStory(item, StoryGrouper.tripEventType);
                        }
                    }

                } else {
                    RtLogger.debug("RTSDK-StoryCreation", "Ending trip, size is: " + tripEvent.getCount());
                    // Below the minimum the trip is discarded, and so are its held events, because
                    // the list is cleared regardless.
                    if (tripEvent.getCount() >= minMediaItemsPerStory) {

                        if (cluster != null && cluster.getCount() > 1) {
                            RtLogger.debug("RTSDK-StoryCreation",
                                    "Current event straddles end of trip, removing " + cluster.getCount() + " items from trip!");
                            List<MediaItem> clusterItems = cluster.getItems();
                            for (MediaItem clusterItem : clusterItems) {
                                tripEvent.removeMediaItem(clusterItem);
                            }
                        }

                        RtLogger.debug("RTSDK-StoryCreation", "Adding trip with " + tripEvent.getCount() + " items");
                        // complete populating the cluster (e.g. by adding a
                        // title, etc.)
                        StoryTitles.finalizeStory(tripEvent, homeLocation, context, builder);
                        // put the event in the final list of events
                        stories.add(tripEvent);
                        // notify listener of the trip
                        notifyStoryCreated(builder, tripEvent);

                        if (isCountGapReached(tripEvent, nonFinalizedStories, minItemsInAwayFromHomeEvent)) {
                            RtLogger.debug("RTSDK-StoryCreation", "Adding " + nonFinalizedStories.size() + " events during trip");
                            // add the stories from the finalized list
                            notifyStoriesCreated(builder, nonFinalizedStories);
                            stories.addAll(nonFinalizedStories);
                        }
                    }

                    // The trip ends without a successor here. The next far item opens a new one.
                    nonFinalizedStories.clear();
                    tripEvent = null;
                }
            }

            moved = preloaded.moveToNext();

        } // w h i l e

        //
        // Any unfinished cluster that meets or exceeds the minimum size gets
        // validated and added to the final list
        //
        if (reachesThreshold(cluster, homeLocation,
                minMediaItemsPerStory, minItemsInAwayFromHomeEvent)) {
            // complete populating the cluster (e.g. by adding a title, etc.)
            StoryTitles.finalizeStory(cluster, homeLocation, context, builder);

            // The last cluster follows the same hold-or-publish rule as inside the loop.
            if (tripEvent != null) {
                RtLogger.debug("RTSDK-StoryCreation", "Added group to possible list of events since trip is active!");
                // if a trip has been detected, put the event on
                // hold till the trip finishes or grows too long
                nonFinalizedStories.add(cluster);
            } else {
                RtLogger.debug("RTSDK-StoryCreation", "Added group to final list and notified story builder!");
                // put the event in the final list of events
                stories.add(cluster);
                // notify listener of the event
                notifyStoryCreated(builder, cluster);
            }
        }

        // we need the minimum number of items for a sequence of items to be considered a trip!
        // any trips that might be ongoing especially due to event ordering and hence we handle
        // the case here
        if (tripEvent != null && tripEvent.getCount() >= minMediaItemsPerStory) {
            RtLogger.debug("RTSDK-StoryCreation", "Ending trip, size is: " + tripEvent.getCount());
            RtLogger.debug("RTSDK-StoryCreation", "Adding trip with " + tripEvent.getCount() + " items");
            // complete populating the cluster (e.g. by adding a title, etc.)
            StoryTitles.finalizeStory(tripEvent, homeLocation, context, builder);
            // put the event in the final list of events
            stories.add(tripEvent);
            // notify listener of the event
            notifyStoryCreated(builder, tripEvent);

            if (isCountGapReached(tripEvent, nonFinalizedStories, minItemsInAwayFromHomeEvent)) {
                RtLogger.debug("RTSDK-StoryCreation", "Adding " + nonFinalizedStories.size() + " events during trip");
                // add the stories from the finalized list
                notifyStoriesCreated(builder, nonFinalizedStories);
                stories.addAll(nonFinalizedStories);
            }

            nonFinalizedStories.clear();
        }

        return stories;
    }

}
