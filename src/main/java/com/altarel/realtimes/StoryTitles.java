/*
 * Builds and titles stories. Story creators seed stories with createStory and call finalizeStory
 * when a story closes. finalizeStory tries a calendar-event title first, then a location title
 * built from the story's StoryLocations name pairs, and finally a date title marked as a template.
 * It then sets identifiers. Trip stories get "Trip to" or "Trip on" wording. The static Calendar,
 * zone offset and date format are shared by all callers, and the granulation creator rewrites
 * zoneOffsetMillis before each run.
 */
package com.altarel.realtimes;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * @hide
 */
public class StoryTitles {
    /**
     * Created once in the default time zone; ZONE_OFFSET gives the raw zone offset in
     * milliseconds, without daylight saving.
     */
    static final Calendar calendar = Calendar.getInstance();
    static long zoneOffsetMillis = calendar.get(Calendar.ZONE_OFFSET);

    /**
     * Medium date style of the default locale, used for date titles; the cast relies on
     * getDateInstance returning a SimpleDateFormat.
     */
    static final SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

    /**
     * Seeds a standard-generation story with one item and registers that item's location, so later
     * location tests have a reference.
     */
    static Story createStory(MediaItem item, StoryType storyType) {
        Story story = new Story(storyType, StoryGenerationType.STANDARD);
        story.addMediaItem(item);

        // Update location associations
        story.addItemToLocation(item);

        return story;
    }

    private static String tripTitle(String arg, Context context) {
        // Null in gives null out, letting callers fall through to other titles.
        if (arg != null) {
            return String.format("Trip to %1$s", arg);
        } else {
            return null;
        }
    }


    static Story copyStory(Story story, StoryType storyType) {
        return copyStoryWithType(story, storyType, StoryGenerationType.STANDARD);
    }

    /**
     * The copy holds the same item objects under the given type and generation type; its location
     * data is rebuilt from those items, not copied.
     */
    static Story copyStoryWithType(Story story, StoryType storyType, StoryGenerationType storyGenerationType) {
        Story clusterCopy =  new Story(storyType, storyGenerationType);

        // Shallow copy of the items into the dest story
        clusterCopy.getItems().addAll(story.getItems());

        // Recompute locations
        clusterCopy.initializeLocations();
        return clusterCopy;
    }

    /**
     * Used to get the location title when the story is finalized but without the TRIP event decoration. It can be used in SDK clients
     * to get the location title fast, based on location data alone, without having to resort to a fully navigable story search.
     *
     * @param story
     * @return null or a location string that represents the story
     */
    public static String getLocationTitle(Story story) {
        StoryLocations loc = story.getLocations();

        StoryLocations.NamePair countryNamePair = loc.getCountryNames();
        StoryLocations.NamePair regionNamePair = loc.getRegionNames();
        StoryLocations.NamePair cityNamePair = loc.getCityNames();
        StoryLocations.NamePair placeNamePair = loc.getPlaceNames();

        // Each level counts as single only if every broader level is single. For example, one
        // country, one region and two cities give singleRegion true and singleCity false, so the
        // region name is returned.
        boolean singleCountry = isSingleName(countryNamePair);

        boolean singleRegion = singleCountry && isSingleName(regionNamePair);

        boolean singleCity = singleRegion && isSingleName(cityNamePair);

        boolean singlePlace = singleCity && isSingleName(placeNamePair);

        if (singlePlace) {
            return placeNamePair.getPrimaryName();
        }

        if (singleCity) {
            return cityNamePair.getPrimaryName();
        }

        if (singleRegion) {
            return regionNamePair.getPrimaryName();
        }

        // Null when even the region level has more than one name or none.
        return null;
    }


    /**
     * True when exactly one distinct name was seen, since NamePair stores a secondary name only
     * when it differs from the primary.
     */
    private static boolean isSingleName(StoryLocations.NamePair namePair) {
        return namePair.getPrimaryName() != null && namePair.getSecondaryName() == null;
    }


    /**
     * Sets a title to the story based on its items time range and location or any other data available.
     */
    public static Story finalizeStory(Story story, Location storyLocation, Context context, StoryBuilder builder) {
        int nLocations = story.getLocations().getLocationCount();
        boolean isTripEvent = story.getStoryType() == StoryType.TRIP_EVENT;

        String title = null;
        // A calendar-event title wins; location and date titles are only fallbacks when it yields
        // null.
        title = CalendarEventsStoryNaming.buildStoryCalendarTitleGenerator().titleForStory(story);

        // Stories with no geo-tagged location skip location titles and go straight to the date
        // title.
        if (title == null && nLocations > 0) {
            // Generate location titles since calendar title generation failed
            title = generateLocationTitle(story, storyLocation, context);
        }

        boolean isTemplate = false;
        if (title == null) {
            // Only the date-based title is flagged as a template.
            isTemplate = true;
            title = formatDateTitle(story, isTripEvent, context);
        }
        story.setTitle(title, isTemplate);

        story.populateIdentifiersToMediaItems();

        story.computeIdentifier();

        // The same story object is mutated and returned.
        return story;
    }

    /**
     * Non-trip stories use place names only: two distinct names give "second - first", where the
     * second is the latest name differing from the first, and none gives null. Trip stories are
     * titled from the broadest level that still has several names, compared against
     * storyLocation's region or country.
     */
    static String generateLocationTitle(Story story, Location storyLocation, Context context) {
        boolean isTripEvent = story.getStoryType() == StoryType.TRIP_EVENT;
        StoryLocations loc = story.getLocations();

        String country1 = loc.getCountryNames().getPrimaryName();
        String country2 = loc.getCountryNames().getSecondaryName();
        String region1 = loc.getRegionNames().getPrimaryName();
        String region2 = loc.getRegionNames().getSecondaryName();
        String city1 = loc.getCityNames().getPrimaryName();
        String city2 = loc.getCityNames().getSecondaryName();
        String place1 = loc.getPlaceNames().getPrimaryName();
        String place2 = loc.getPlaceNames().getSecondaryName();


        if (!isTripEvent) {
            if (place1 != null && place2 != null) {
                return place2 + " - " + place1;
            }
            if (place1 != null) return place1;
        }
        else {
            String title = null;
            // A trip with a single place name is named after it; with several place names the code
            // steps up through city, region and country.
            if (place2 == null) {
                if (place1 != null)
                    title = tripTitle(place1, context);
            }
            else {
                // Several places but one city and one region: trip to that city.
                if ((city1 != null) && (city2 == null) && (region2 == null)) {
                    title = tripTitle(city1, context);
                } else if ((region1 != null) && (region2 == null)) {
                    String region = storyLocation != null ? storyLocation.getRegion() : null;
                    if ((region != null) && (!region.equals(region1))) {
                        title = tripTitle(region1, context);
                    }
                    else if (city2 != null)
                        title = tripTitleForPair(city2, city1, context);
                }
                else if ((country1 != null) && (country2 == null)) {
                    // One country with several regions: name the country when storyLocation is in
                    // another country, otherwise pair the later region with the first.
                    String country = storyLocation != null ? storyLocation.getCountry() : null;
                    if ((country != null) && (!country.equals(country1))) {
                        title = tripTitle(country1, context);
                    }
                    else if (region2 != null)
                        title = tripTitleForPair(region2, region1, context);
                }
                else if (country2 != null) {
                    // Two countries: if storyLocation is in the second, pair that country's
                    // last-seen region with the first country. If it is in the first, pair the
                    // second country with the first country's first-seen region. Otherwise pair
                    // both countries.
                    String country = storyLocation != null ? storyLocation.getCountry() : null;
                    if ((country != null) && (country.equals(country2))) {
                        String region = loc.getRegionForCountry(country, false);
                        if (region != null)
                            title = tripTitleForPair(region, country1, context);
                    }
                    else if ((country != null) && (country.equals(country1))){
                        String region = loc.getRegionForCountry(country, true);
                        if (region != null)
                            title = tripTitleForPair(country2, region, context);
                    }
                    else
                        title = tripTitleForPair(country2, country1, context);
                }
            }

            // When no level produced a title, place names decide: two give "Trip to second and
            // first", one gives a single-place trip title.
            if (title == null) {
                if (place1 != null && place2 != null) {
                    return tripTitleForPair(place2, place1, context);
                }
                if (place1 != null) {
                    return tripTitle(place1, context);
                }
            }
            return title;
        }


        // Only non-trip stories without a place name reach this point.
        return null;
    }

    private static String formatDateTitle(Story story, boolean isTripEvent, Context context) {
        // Stays true when either date is missing; the date string is then null.
        boolean singleDay = true;
        Date startDate = story.getStartDate();
        Date endDate = story.getEndDate();
        String dateString = null;
        if (startDate != null && endDate != null) {
            // After this step endDate holds the earlier date and startDate the later one,
            // whichever order the story reports them in.
            if (!endDate.before(startDate)) {
                Date swapDate = endDate;
                endDate = startDate;
                startDate = swapDate;
            }
            Calendar endCalendar = Calendar.getInstance();
            Calendar startCalendar = Calendar.getInstance();
            endCalendar.setTime(endDate);
            startCalendar.setTime(startDate);
            // Same day means equal year and day of year in the default time zone, so a morning and
            // an evening item on one day give one date.
            singleDay = endCalendar.get(Calendar.YEAR) == startCalendar.get(Calendar.YEAR)
                    && endCalendar.get(Calendar.DAY_OF_YEAR) == startCalendar.get(Calendar.DAY_OF_YEAR);

            if (!singleDay) {
                // Prints the earlier date first, as "earlier - later".
                dateString = dateFormat.format(endDate) + " - " + dateFormat.format(startDate);
            } else {
                dateString = dateFormat.format(startDate);
            }
        }

        String title = null;
        if (isTripEvent) {
            title = tripTitleOnDate(dateString, context);
        } else {
            title = dateString;
        }

        return title;
    }

    private static String tripTitleForPair(String str1, String str2, Context context) {
        // Null when either name is missing, so the caller keeps looking for another title.
        if ((str1 != null) & (str2 != null)) {
            return String.format("Trip to %1$s and %2$s", str1, str2);
        } else {
            return null;
        }
    }

    private static String tripTitleOnDate(String arg, Context context) {
        return formatPattern(arg, "Trip on %1$s");
    }

    private static String formatPattern(String arg, String pattern) {
        // Formats with the default locale; a null argument is printed as the text null.
        return String.format(pattern, arg);
    }
}
