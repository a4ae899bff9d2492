/*
 * Abstract ordered playlist with a current position, a playback mode and a mode listener;
 * subclasses supply the items through itemAt, getItems, getSize and removeItem. Position is an
 * inner class tied to the enclosing instance: a null index marks the start position, and next and
 * previous wrap around the list using getSize(). getCurrentItem resolves the position to an item
 * and caches the last result. onBusMessage keeps the list in step with metadata changes by
 * refreshing or removing items.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.util.AppLogger;
import com.gallavio.util.bus.BusMessage;

public abstract class Playback {

    public enum PlaybackMode {
        UNDEFINED,
        PENDING,
        LOCAL_ONLY,
        LOCAL_AND_REMOTE,
    }

    /**
     * Notified by setMode after each change; while it is null, mode changes are silent.
     */
    protected PlaybackListener modeListener;

    protected class StartPosition extends Position {
        public StartPosition() {
            super(null, null);
        }
    }

    /**
     * Shared start marker for this playback, with null index and time; findPosition returns this
     * same object when an item is not found.
     */
    public final Position startPosition = new StartPosition();

    /*
     * Inner class Position
     */
    public class Position {
        /**
         * Null only for a start position; otherwise a zero-based index into the enclosing
         * playback's items.
         */
        private Integer index;
        private Long time;

        public Position(Integer index, Long time) {
            this.index = index;
            this.time = time;
        }

        /**
         * Not valid for StartPosition
         */
        public Long getTime() {
            return time;
        }

        /**
         * From the start it stays at the start; from the last index it wraps to 0, otherwise it
         * advances by one. Example with size 3: #2 gives #0 and #1 gives #2, each with time 0.
         */
        public Position next() {
            if (isStart()) {
                return startPosition;
            } else if (isLast()) {
                return new Position(0);
            } else {
                return new Position(index + 1);
            }
        }

        /**
         * Mirror of next: with size 3, #0 wraps to #2. isStart is checked first, so isFirst never
         * unboxes a null index.
         */
        public Position previous() {
            if (isStart()) {
                // Already in start position, go ahead
                return startPosition;
            } else if (isFirst()) {
                return new Position(getSize()-1);
            } else {
                return new Position(index - 1);
            }
        }

        public Integer getIndex() {
            return index;
        }

        protected boolean isFirst() {
            return index == 0;
        }

        protected boolean isLast() {
            // Uses >= so that an index past the end also counts as last, and next() wraps it to 0.
            return index >= (getSize() - 1);
        }

        public boolean isStart() {
            // startPosition's index is null, so this is true exactly when this index is null; a
            // non-null index never equals null.
            return getIndex() != null ? getIndex().equals(startPosition.getIndex()) : true;
        }

        public void resetTime() {
            time = 0L;
        }

        public Position(int index) {
            this.index = index;
            this.time = 0L;
        }

        @Override
        public String toString() {
            return "#" + index + " @ " + time + "ms";
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Position)) {
                return false;
            }
            Position otherPosition = (Position)obj;

            boolean equals = false;

            // Two start positions are equal whatever their times; otherwise index and time must
            // both match, with null matching only null.
            if (isStart() && otherPosition.isStart()) {
                return true;
            }
            equals = otherPosition.getIndex() != null ? otherPosition.getIndex().equals(getIndex()) : getIndex() == null;
            equals &= otherPosition.getTime() != null ? otherPosition.getTime().equals(getTime()) : getTime() == null;
            return equals;
        }
    }

    protected Position position = new Position(null, null);
    protected PlaybackMode mode = PlaybackMode.UNDEFINED;
    /**
     * Last item returned by getCurrentItem; it is reused while itemAt(position) still reports the
     * same item id and the very same source object.
     */
    private ItemLocation cachedItem;

    protected Playback() {
    }


    /**
     * Returns the media that currently sits at this position.
     *
     * @return the media that sits at this position, or {@link ItemLocation#EMPTY} if the
     *          position is the start position or the script is empty.
     */
    public ItemLocation getCurrentItem() {
        // The source is compared by reference, not equals, so an equal but distinct source context
        // forces a fresh lookup. itemAt runs before the start and empty checks, so it can receive
        // the start position here.
        if (cachedItem != null && cachedItem.getItemId().equals(itemAt(position).getItemId()) &&
                cachedItem.getSource() == itemAt(position).getSource()) {
            return cachedItem;
        }
        // Any position with a null index counts as the start position.
        if (position.isStart()) {
            return ItemLocation.EMPTY;
        }
        if (getSize() == 0) {
            return ItemLocation.EMPTY;
        }
        // An index left past the end, for example #5 after the list shrank to 2 items, replaces
        // the stored position with #0 as a side effect of this getter.
        if (position.getIndex() >= getSize()) {
            // Wrap around
            position = new Position(0);
        }
        return (cachedItem = itemAt(position));
    }

    /**
     * Returns the current playback time
     *
     * @return The time that has elapsed from beginning of the playback in
     * milliseconds.
     */
    public Long getPositionTime() {
        return position.getTime();
    }

    public PlaybackMode getMode() {
        return mode;
    }

    /*
     * Return the current playback position.
     */
    public Position getPosition() {
        return position;
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) {
            return true;
        } else if (obj instanceof ItemLocationArrayPlayback) {
            // Beyond identity, only ItemLocationArrayPlayback instances are compared. They need
            // the same size, the same current item by reference, equal times (null matching null)
            // and the same index for every item in both lists.
            ItemLocationArrayPlayback playback = (ItemLocationArrayPlayback)obj;
            if (getSize() != playback.getSize()) {
                return false;
            } else if (getCurrentItem() == playback.getCurrentItem() && (getPositionTime() == null ? playback.getPositionTime() == null : getPositionTime().equals(playback.getPositionTime()))) {
                // Compare the position of every item
                for(ItemLocation item : getItems()) {
                    if (!findPosition(item.getItemId(), item.getSource()).getIndex().equals(playback.findPosition(item.getItemId(), item.getSource()).getIndex())) {
                        return false;
                    }
                }
                // Done all verified
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * true if the playback has pending items
     */
    public boolean hasPendingItems() {
        // Any transcodable location counts as pending; the scan stops at the first match.
        ItemLocation[] items = getItems();
        for (ItemLocation itemLocation : items) {
            if (itemLocation.getLocation().isTranscodable()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRemoteItems() {
        ItemLocation[] items = getItems();
        for (ItemLocation itemLocation : items) {
            if (itemLocation.getLocation().isRemoteOnly()) {
                return true;
            }
        }
        return false;

    }

    /**
     * Set the current playback position.
     *
     * @param position the new playback position
     */
    public void setPosition(Position position) {
        // Rejects indexes beyond the end; a start position is accepted as is.
        if (!position.isStart() && position.getIndex() >= getSize()) {
            throw new IllegalArgumentException("Invalid position: " + position + " script size is " + getSize());
        }
        this.position = position;
    }

    public void setModeListener(PlaybackListener listener) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("Playback", "setting playbackmodechangelistener to " + listener);
        }
        this.modeListener = listener;
    }

    public void setMode(PlaybackMode mode) {
        // The mode is assigned before the listener runs, so handlePlayback sees the new value
        // through getMode().
        this.mode = mode;
        if (modeListener != null) {
            modeListener.handlePlayback(this);
        }
    }

    public Position findPosition(Long itemId, SourceContext sourceId) {
        ItemLocation [] items = getItems();
        // Scans up to getSize() rather than the array length and matches both item id and source
        // with equals; the result is a new position with time 0.
        for(int i=0; i<getSize(); i++) {
            ItemLocation item = items[i];
            if (itemId.equals(item.getItemId()) && sourceId.equals(item.getSource())) {
                return new Position(i);
            }
        }
        return startPosition;
    }

    public abstract ItemLocation itemAt(Position position);
    public abstract boolean removeItem(Long itemId, SourceContext sourceId);
    public abstract ItemLocation[] getItems();
    public void reset() {
    }
    public abstract int getSize();

    public void onBusMessage(BusMessage values) {
        if (values instanceof MetadataBusMessage) {
            MetadataBusMessage metadataBusMessage = (MetadataBusMessage)values;
            // Code 1 refreshes the stored location of the matching item, and code 2 removes the
            // item through the subclass; the EMPTY comparison is by reference.
            if (metadataBusMessage.getCode() == 1) {
                //Refreshing the position reference taken from db
                ItemLocation item = itemAt(findPosition((Long) metadataBusMessage.getKey(), metadataBusMessage.getMetadataSource()));
                if (item != ItemLocation.EMPTY) {
                    if (AppLogger.isLoggable(2)) {
                        AppLogger.debug("Playback", "Refreshing from DB the position of item " + item.getItemId());
                    }
                    item.resetLocation();
                }
            } else if (metadataBusMessage.getCode() == 2) {
                if (AppLogger.isLoggable(2)) {
                    AppLogger.debug("Playback", "Removing the deleted item " + metadataBusMessage.getKey());
                }
                removeItem((Long) metadataBusMessage.getKey(), metadataBusMessage.getMetadataSource());
            }
        } else if (values instanceof MetadataMultipleOperationsBusMessage) {
            // A batch is unpacked, and each message is handled in order through this same method.
            for(MetadataBusMessage item: ((MetadataMultipleOperationsBusMessage)values).getMessages()) {
                onBusMessage(item);
            }
        }
    }
}
