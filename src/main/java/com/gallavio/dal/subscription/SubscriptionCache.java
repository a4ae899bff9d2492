/*
 * Wraps a Store so the subscription wrapper is kept under one fixed key,
 * "subscription_repository"; a later load reads back what save last stored, as a Maybe.
 */
package com.gallavio.dal.subscription;

import app.store.Store;

import io.reactivex.Maybe;

public class SubscriptionCache {

    private final Store cache;

    public SubscriptionCache(Store cache) {
        this.cache = cache;
    }

    public void save(IUserSubscriptionRepository.SubscriptionAPIWrapper wrapper) {
        // The same key is used in load, so changing it here alone would make load miss saved data.
        cache.put("subscription_repository", wrapper);
    }

    public Maybe<IUserSubscriptionRepository.SubscriptionAPIWrapper> load() {
        return cache.getMaybe("subscription_repository", IUserSubscriptionRepository.SubscriptionAPIWrapper.class);
    }
}
