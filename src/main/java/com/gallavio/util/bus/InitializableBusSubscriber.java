package com.gallavio.util.bus;

/**
 * A subscriber that must be set up before it receives its first message: the bus calls
 * {@link #init()} when the subscriber is registered for its first message class.
 */
public interface InitializableBusSubscriber extends BusSubscriber {

    void init();
}
