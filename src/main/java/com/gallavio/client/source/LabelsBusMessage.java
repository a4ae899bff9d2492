/*
 * Carries one label id and the Action done on it over the message bus; both are set at
 * construction and never change.
 */
package com.gallavio.client.source;

import com.gallavio.util.bus.BusMessage;

/**
 * BusMessage that dispatches label Action notifications to interested listeners.
 */
public class LabelsBusMessage extends BusMessage {
    private final long id;
    private final Action action;

    public LabelsBusMessage(long id, Action action) {
        this.id = id;
        this.action = action;
    }


    public Action getAction() {
        return action;
    }

    public long getId() {
        return id;
    }
}
