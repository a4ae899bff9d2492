package com.gallavio.client.source;

import com.gallavio.util.bus.BusMessage;

/**
 * Posted whenever the membership of items in labels may have changed.
 */
public class LabelMembershipBusMessage extends BusMessage {
}
