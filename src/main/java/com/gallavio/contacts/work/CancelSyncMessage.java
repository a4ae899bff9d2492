package com.gallavio.contacts.work;

import com.gallavio.util.bus.BusMessage;

/**
 * Request to cancel the sync.
 *
 */
public class CancelSyncMessage extends BusMessage {
}
