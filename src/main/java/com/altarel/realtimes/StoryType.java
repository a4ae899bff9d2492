package com.altarel.realtimes;

/**
 * The kind of a story. Stored stories carry the type by its ordinal (see {@link Story#toStoryProxy()}),
 * so the order of the constants must not change.
 */
public enum StoryType {
    HOME_EVENT,
    AWAY_EVENT,
    TRIP_EVENT,
    FLASHBACK,
    AD_HOC
}
