package com.gallavio.client.controller;

import com.gallavio.client.source.FoldersBusMessage;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusSubscriber;

/**
 * Wakes the configured listener whenever a {@link FoldersBusMessage} is posted on the bus.
 */
public class FoldersBusListener implements BusSubscriber {

    private Wakeable listener;

    public void setListener(Wakeable listener) {
        this.listener = listener;
    }

    @Override
    public boolean isMainThreadRequired() {
        return false;
    }

    @Override
    public void onBusMessage(BusMessage message) {
        if (!(message instanceof FoldersBusMessage)) {
            return;
        }

        // Read once, so that a concurrent setListener(null) cannot cause a NullPointerException.
        Wakeable listener = this.listener;
        if (listener != null) {
            listener.wake();
        }
    }
}
