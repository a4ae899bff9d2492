/*
 * Event counting how many items of one CountedEventType occurred, starting at one and overridable
 * with setCount; equality and hashing use both the type and the count.
 */
package com.altarel.realtimes.tracking;

/**
 * Event class for tracking objects counts
 */
public class CountedEvent implements SDKEvent {
    private CountedEventType mType;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Because this uses instanceof, subclasses compare equal when their type and count match.
        if (!(obj instanceof CountedEvent)) {
            return false;
        }
        CountedEvent other = (CountedEvent) obj;
        if (mType != other.mType) {
            return false;
        }
        if (mCount != other.mCount) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines in long arithmetic and truncates to int; for example, count 2 adds 1 + 62 to
        // the type hash times 31. Equal events get equal hashes.
        return (int) (mType.hashCode() * 31 + 1 + mCount * 31L);
    }

    public enum CountedEventType {
        BLURRY_PHOTOS_COUNT,
        DUPLICATES_PHOTOS_COUNT,
        NON_PERSONAL_PHOTOS_COUNT,
        TOTAL_PHOTOS_COUNT,
        TOTAL_VIDEOS_COUNT,
        TOTAL_STORIES_COUNT,
        CREATE_STORIES_CALLS_COUNT,
        CREATE_FLASHBACKS_IN_TIME_CALLS_COUNT,
        TOTAL_FLASHBACKS_IN_TIME_COUNT
    }

    private static final long serialVersionUID = 1L;
    private long mCount;

    public CountedEvent(CountedEventType type) {
        this.mType = type;
        mCount = 1;
    }

    public void setCount(long count) {
        this.mCount = count;
    }
}
