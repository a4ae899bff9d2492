package com.altarel.realtimes;

/**
 * A cursor over the media items that stories are created from, in creation date order.
 */
public interface MediaItemProvider {

    /**
     * Returns the item at the current position.
     */
    MediaItem getMediaItem();

    /**
     * Moves to the first item; false when there is none.
     */
    boolean moveToFirst();

    /**
     * Moves to the next item; false when there is none.
     */
    boolean moveToNext();
}
