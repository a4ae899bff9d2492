package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Posted when the user has left the family or deleted it, so that family views can refresh.
 */
public class FamilyLeaveOrDeleteMessage extends BusMessage {
}
