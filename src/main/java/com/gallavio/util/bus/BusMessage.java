package com.gallavio.util.bus;

/**
 * Base class of every message posted on the bus. Subscribers register for a message class and
 * receive each posted message that is an instance of it.
 */
public class BusMessage {

    /**
     * What happened to the entity that a message refers to.
     */
    public enum Action {
        UPDATED,
        DELETED
    }
}
