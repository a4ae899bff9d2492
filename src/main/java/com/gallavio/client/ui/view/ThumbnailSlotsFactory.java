/*
 * Returns the ThumbnailSlots row that belongs to the given record key.
 */
package com.gallavio.client.ui.view;

public interface ThumbnailSlotsFactory {

    ThumbnailSlots getThumbnailRow(String recordKey);

}
