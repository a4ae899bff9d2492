package com.gallavio.android.activities.browse;

import app.messages.MessageResolver;

/**
 * Section of a timeline: the month and year of an item's timestamp, such as "March 2021". Items
 * of the same month fall into equal buckets.
 */
public class TimeframeBucket implements SectionSource.ItemInfo {

    private final String title;

    public TimeframeBucket(MessageResolver messages, long timestamp) {
        this.title = messages.getMessageForId(timestamp);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TimeframeBucket && title.equals(((TimeframeBucket) other).title);
    }

    @Override
    public int hashCode() {
        return title.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}
