package com.altarel.realtimes;

import com.altarel.util.IMPUtil;
import com.altarel.util.RtLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * This class takes list of {@link StoryNamingEvent} objects, and generates story titles from their templates.
 */
public class CalendarEventsStoryNaming {

    private List<StoryNamingEvent> events;
    /**
     * This static list is shared by every generator. Generators built later see the list as it was
     * at the time of their build.
     */
    private static List<StoryNamingEvent> storyNamingEvents;

    CalendarEventsStoryNaming(List<StoryNamingEvent> events) {
        this.events = events;
    }

    /**
     * Creates {@link CalendarEventsStoryNaming} for calendar events passed to it by the
     * method {@link CalendarEventsStoryNaming#setStoryNamingEvents(List)}. If no list of events were
     * set before calling this method, then an empty list is used, which effectively says that story naming will
     * not be done for any passed story.
     *
     * @return generator capable of generating story titles for calendar events passed by the client of the SDK.
     */
    public static CalendarEventsStoryNaming buildStoryCalendarTitleGenerator() {
        // The list is not copied, so a later call to setStoryNamingEvents replaces it without
        // changing generators already built.
        List<StoryNamingEvent> storyNamingEventList = storyNamingEvents;
        if (storyNamingEventList == null) {
            //no story naming event are defined - create and empty list
            storyNamingEventList = new ArrayList<StoryNamingEvent>();
        }
        return new CalendarEventsStoryNaming(storyNamingEventList);
    }

    /**
     * A method of setting all the events. Null or invalid events are logged and skipped.
     */
    public static void setStoryNamingEvents(List<StoryNamingEvent> events) {
        // A null events argument throws here, after the previous list has already been replaced by
        // an empty one.
        storyNamingEvents = new ArrayList<>();
        for (StoryNamingEvent event : events) {
            if (event == null || !event.isValid()) {
                RtLogger.error("RP-Grouping", "Error setting story naming events: Event is null or invalid. Event: " +
                        (event != null ? event.getStoryTitleTemplate() : "null"));
            } else {
                storyNamingEvents.add(event);
            }
        }
        // Null entries are already logged inside the loop, so null events are reported twice.
        if (events.contains(null)) {
            RtLogger.error("RP-Grouping", "Error setting story naming events: Event cannot be null");
        }
    }

    /**
     * For given {@link Story} the method below searches for a matching
     * {@link StoryNamingEvent}. If found a title based on the template from
     * StoryNamingEvent is created and returned, otherwise the returned
     * value is null.
     */
    public String titleForStory(Story story) {
        // Any error while matching is logged and results in null, the same as finding no match.
        try {
            StoryNamingEvent event = findMatchingEvent(story);

            if (event != null) {
                return applyLocationTemplate(story, event);
            }
        } catch (Exception e) {
            RtLogger.error("RP-Grouping", "Error generating story title: " + e.getMessage());
        }
        return null;
    }

    /**
     * Looks for matching the <location> placeholder and tries to
     * find a location for the story.
     */
    private String applyLocationTemplate(Story story, StoryNamingEvent event) {
        String title = event.getStoryTitleTemplate();
        RtLogger.debug("RP-Grouping", "Story for calendar event template " + title);
        // A template that needs a location gives null when no usable location exists, so no title
        // is generated.
        if (title.contains("<location>")) {
            String location = pickLocationName(story);
            if (IMPUtil.isNotEmpty(location)) {
                title = title.replace("<location>", location);
            } else {
                title = null;
            }
        }
        return title;
    }

    private String pickLocationName(Story story) {
        String locationString = null;

        StoryLocations.NamePair city = story.getLocations().getCityNames();
        StoryLocations.NamePair region = story.getLocations().getRegionNames();
        StoryLocations.NamePair country = story.getLocations().getCountryNames();

        // A finer level is used only if every coarser level is usable too. For example, a city is
        // used only when the country and region are both usable.
        if (isUsableLocation(country)) {
            if (isUsableLocation(region)) {
                if (isUsableLocation(city)) {
                    locationString = city.getPrimaryName();
                } else {
                    locationString = region.getPrimaryName();
                }
            } else {
                locationString = country.getPrimaryName();
            }
        }

        return locationString;
    }

    private boolean isUsableLocation(StoryLocations.NamePair namePair) {
        // A name pair with a secondary name counts as ambiguous and is not used.
        return namePair != null && IMPUtil.isNotEmpty(namePair.getPrimaryName()) && namePair.getSecondaryName() == null;
    }

    private StoryNamingEvent findMatchingEvent(Story story) {
        // The first matching event wins, so the order of the list decides between overlapping
        // events.
        for (StoryNamingEvent event : events) {
            if (matchesEvent(story, event)) {
                return event;
            }
        }
        return null;
    }

    private boolean matchesEvent(Story story, StoryNamingEvent event) {
        return coversStoryDates(story, event) && matchesLocation(story, event);
    }

    private boolean coversStoryDates(Story story, StoryNamingEvent event) {
        Date s = story.getStartDate();
        Date e = story.getEndDate();

        // Both bounds are strict, so a story starting exactly at the event start does not match.
        return event.getStart().compareTo(s) < 0
                && event.getEnd().compareTo(e) > 0;
    }

    private boolean matchesLocation(Story story, StoryNamingEvent event) {
        StoryLocations locations = story.getLocations();
        return matchesRegionOrCity(locations.getCountryNames(), event.getCountryName()) &&
                matchesRegionOrCity(locations.getRegionNames(), event.getRegionName()) &&
                matchesRegionOrCity(locations.getCityNames(), event.getCityName());
    }

    private boolean matchesRegionOrCity(
            StoryLocations.NamePair namePairRegionOrCity,
            String eventRegionOrCityName) {
        // An event field equal to LOCATION_ANY matches anything. A null field matches nothing.
        return isLocationAny(eventRegionOrCityName) ||
                (
                        namePairRegionOrCity != null &&
                                equalsIfPresent(eventRegionOrCityName, namePairRegionOrCity.getPrimaryName())
                );
    }

    private boolean isLocationAny(String name) {
        return Objects.equals(StoryNamingEvent.LOCATION_ANY, name);
    }

    private boolean equalsIfPresent(String eventRegionOrCityName,
                                   String storyRegionOrCityPrimaryName) {
        return eventRegionOrCityName != null
                && eventRegionOrCityName.equals(storyRegionOrCityPrimaryName);
    }

}
