/*
 * Bus message type signalling a preview download for an item; it holds no state.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

public class ItemPreviewDownloaderMessage extends BusMessage {
	public ItemPreviewDownloaderMessage(Long itemId, String guid, String health) { }
}
