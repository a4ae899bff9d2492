package com.gallavio.util.bus;

/**
 * Receives the messages posted on the bus for the message classes it was registered for.
 */
public interface BusSubscriber {

    /**
     * Called for each posted message of a class this subscriber is registered for.
     *
     * @param message the posted message
     */
    void onBusMessage(BusMessage message);

    /**
     * @return true if the message must be delivered on the main thread; false to have it
     * delivered synchronously on the thread that posted it
     */
    boolean isMainThreadRequired();
}
