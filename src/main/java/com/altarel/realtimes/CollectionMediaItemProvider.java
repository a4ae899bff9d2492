/*
 * Walks a collection of media items in the manner of a cursor. moveToFirst starts a fresh iterator
 * and loads the first item, moveToNext advances it, and getMediaItem returns whatever the last
 * move loaded. moveToNext yields nothing until moveToFirst has been called, and calling
 * moveToFirst again restarts the walk.
 */
package com.altarel.realtimes;

import java.util.Collection;
import java.util.Iterator;

/**
 * {@link com.altarel.realtimes.MediaItemProvider} implementation based on a {@link Collection}
 */
public class CollectionMediaItemProvider implements MediaItemProvider {

    private Collection<MediaItem> items;
    private Iterator<MediaItem> iterator;
    /**
     * Stays null until a move loads an item, and is set to null when moveToNext passes the end.
     */
    private MediaItem currentItem;

    public CollectionMediaItemProvider(final Collection<MediaItem> items) {
        if (items == null) {
            throw new NullPointerException("Expecting non-null Collection of MediaItems");
        }

        this.items = items;
    }

    @Override
    public MediaItem getMediaItem() {
        return currentItem;
    }

    @Override
    public boolean moveToFirst() {

        // A new iterator on each call restarts the walk from the beginning.
        iterator = items.iterator();

        if (iterator.hasNext()) {
            currentItem = iterator.next();
            return true;
        }
        return false;
    }

    @Override
    public boolean moveToNext() {
        // Returns false before the first call to moveToFirst.
        if (iterator == null) {
            return false;
        }

        if (iterator.hasNext()) {
            currentItem = iterator.next();
        } else {
            currentItem = null;
        }
        // A null element in the collection also makes this return false, ending the walk early.
        return currentItem != null;
    }
}
