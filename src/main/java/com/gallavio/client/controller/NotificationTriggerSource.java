package com.gallavio.client.controller;

import io.reactivex.Maybe;

/**
 * Interface for sources of triggers.
 */
public interface NotificationTriggerSource {

    /**
     * Returns the trigger type, if any.
     */
    Maybe<NotificationTriggerFactory.Type> getTriggers();
}
