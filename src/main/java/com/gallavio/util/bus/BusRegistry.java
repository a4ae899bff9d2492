/*
 * Forwards registration, removal and posting to the one shared EventBus, so every caller reaches
 * the same subscriber table.
 */
package com.gallavio.util.bus;

/**
 * Static access to the application message bus ({@link EventBus#getInstance()}).
 */
public class BusRegistry {

    private BusRegistry() {
    }

    /**
     * A repeat registration for the same class is ignored.
     */
    public static void register(Class<? extends BusMessage> messageClass, BusSubscriber subscriber) {
        EventBus.getInstance().subscribe(messageClass, subscriber);
    }

    public static void unregister(Class<? extends BusMessage> messageClass, BusSubscriber subscriber) {
        EventBus.getInstance().unsubscribe(messageClass, subscriber);
    }

    public static void post(BusMessage message) {
        EventBus.getInstance().post(message);
    }
}
