/*
 * Callback for updated items, naming the changed properties and source.
 */
package com.gallavio.client.controller;

public interface ItemUpdateListener {
    public static final String[] propertyNames = { "name", "favorite" };
    void onItemsUpdated(Long id, String[] propertyName, int sourceId);
}
