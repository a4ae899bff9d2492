package com.gallavio.client.controller;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.util.AppLogger;
import com.gallavio.util.bus.BusSubscriber;
import com.gallavio.util.bus.EventBus;

import app.db.SourceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Playback class contains associations between items and their locations
 * (sourceId and order).
 * The class provides also the removeItem method which allows to remove a given
 * item from the current playback.
 */
public class ItemLocationArrayPlayback extends Playback implements BusSubscriber {

    /**
     * The array of itemLocation associations
     */
    private List<ItemLocation> items = new ArrayList<ItemLocation>();

    /**
     * this() subscribes to the bus before the initial items are added.
     */
    public ItemLocationArrayPlayback(ItemLocation... initialItems) {
        this();
        
        Collections.addAll(items, initialItems);
    }

    /**
     * Subscribes to metadata messages for as long as this object lives. Only reset() unsubscribes.
     */
    public ItemLocationArrayPlayback() {
        EventBus.getInstance().subscribe(MetadataBusMessage.class, this);
        EventBus.getInstance().subscribe(MetadataMultipleOperationsBusMessage.class, this);
    }

    @Override
    public ItemLocation itemAt(Position position) {
        // A start position, or an empty list, yields ItemLocation.EMPTY rather than an index.
        if(position.isStart() || getSize() == 0) {
            return ItemLocation.EMPTY;
        }

        // Indices wrap in both directions. With 3 items, index 4 gives 1, and index -1 gives -1 %
        // 3 = -1, plus 3 = 2.
        int index = position.getIndex() % getSize();
        if(index < 0) {
            index += getSize();
        }

        return items.get(index);
    }

    @Override
    public boolean isMainThreadRequired() {
        return false;
    }

    /**
     * Removes the item identified by the given id and source context.
     *
     * @param id the item id
     * @param context the source context
     * @return true if the item has been deleted, false otherwise.
     */
    @Override
    public boolean removeItem(Long id, SourceContext context) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("ItemLocationArrayPlayback", "removeItem " + id + " in " + context.getName());
        }

        boolean ret = false;

        Position position = findPosition(id, context);
        // The index is boxed and is null when the item was not found.
        Integer i = position.getIndex();

        if (AppLogger.isLoggable(2)) {
            if (i == null) {
                AppLogger.debug("ItemLocationArrayPlayback", "Item not found in this playback object");
            } else {
                AppLogger.debug("ItemLocationArrayPlayback", "It's track #" + i);
            }
        }

        // A start position means the item is not in the list, checked before the null index.
        if(position.isStart()) {
            return false;
        }

        if (i == null) {
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("ItemLocationArrayPlayback", "Item cannot be removed form the list of item location");
            }
        } else {
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("ItemLocationArrayPlayback", "Removing item " + id);
            }
            // intValue() selects remove(int), which removes by position instead of looking up an
            // equal object.
            ItemLocation removed = items.remove(i.intValue());
            if(removed != null) {
                ret = true;
            }
        }
        
        return ret;
    }

    /**
     * Gets the list of items
     * @return the items as an array
     */
    @Override
    public ItemLocation[] getItems() {
        // Returns a copy, so callers cannot change the playback through the array.
        return items.toArray(new ItemLocation[items.size()]);
    }

    @Override
    public void reset() {
        super.reset();
        EventBus.getInstance().unsubscribe(MetadataBusMessage.class, this);
        EventBus.getInstance().unsubscribe(MetadataMultipleOperationsBusMessage.class, this);
    }

    @Override
    public int getSize() {
        return items.size();
    }

}
