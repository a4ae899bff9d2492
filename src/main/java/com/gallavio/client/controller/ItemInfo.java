/*
 * Value object pairing an item id with the source context it belongs to, used as a transfer item;
 * equality and hashing cover both fields and accept nulls in either.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;

import com.gallavio.transfer.TransferItem;

public class ItemInfo implements TransferItem {

    /**
     * Shared placeholder with id 0 and no source context.
     */
    public static final ItemInfo EMPTY = new ItemInfo(0L, null);

    public final Long itemId;
    public final SourceContext refreshablePlugin;

    public ItemInfo(Long itemId, SourceContext refreshablePlugin) {
        this.itemId = itemId;
        this.refreshablePlugin = refreshablePlugin;
    }

    public static ItemInfo of(Long itemId, SourceContext refreshablePlugin) {
        return new ItemInfo(itemId, refreshablePlugin);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison, so an instance of a subclass never equals an ItemInfo.
        if (o == null || ItemInfo.class != o.getClass()) return false;

        ItemInfo that = (ItemInfo) o;

        if (itemId != null ? !itemId.equals(that.itemId) : that.itemId != null)
            return false;
        return refreshablePlugin != null ?
                refreshablePlugin.equals(that.refreshablePlugin) : that.refreshablePlugin == null;
    }

    @Override
    public int hashCode() {
        int result = itemId != null ? itemId.hashCode() : 0;
        // Example: itemId 5 with a null context gives 31 * 5 + 0 = 155.
        result = 31 * result + (refreshablePlugin != null ? refreshablePlugin.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ItemInfo{" +
                "itemId=" + itemId +
                ", refreshablePlugin=" + refreshablePlugin +
                '}';
    }
}
