/*
 * Bus subscriber that only wakes a Wakeable; until setTarget supplies one, or after it is set to
 * null, matching messages are dropped.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusSubscriber;

/**
 * Wakes the configured target whenever a {@link LabelMembershipBusMessage}
 * is posted on the bus.
 */
public class LabelMembershipListener implements BusSubscriber {

    private Wakeable target;

    public void setTarget(Wakeable target) {
        this.target = target;
    }

    @Override
    public boolean isMainThreadRequired() {
        return true;
    }

    @Override
    public void onBusMessage(BusMessage message) {
        if (!(message instanceof LabelMembershipBusMessage)) {
            return;
        }

        // Read once into a local so the null check and the wake call see the same target even if
        // setTarget replaces it meanwhile.
        Wakeable target = this.target;
        if (target != null) {
            target.wake();
        }
    }
}
