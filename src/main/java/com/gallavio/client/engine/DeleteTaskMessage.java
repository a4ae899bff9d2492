/*
 * Bus message type that ItemsDeleteTask posts after a completed deletion; it exposes no readable
 * state.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

import java.util.Vector;

public class DeleteTaskMessage extends BusMessage {

    public DeleteTaskMessage(int type) {

    }

    public void setItemIds(Vector<Long> itemIds) {
    }

}
