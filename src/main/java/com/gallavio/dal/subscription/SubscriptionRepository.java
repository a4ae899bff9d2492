/*
 * Fetches the user's subscription from the subscription service and writes each successful result
 * into SubscriptionCache before passing it on; within this class the cache is only written, never
 * read.
 */
package com.gallavio.dal.subscription;

import com.gallavio.subscription.sapi.SubscriptionService;

import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

public class SubscriptionRepository implements IUserSubscriptionRepository {

    private final SubscriptionCache subscriptionCache;

    private final SubscriptionService subscriptionApi;

    public SubscriptionRepository(SubscriptionService subscriptionApi, SubscriptionCache subscriptionCache) {
        this.subscriptionApi = subscriptionApi;
        this.subscriptionCache = subscriptionCache;
    }

    /**
     * Fetched from network, saved on cache and emitted
     *
     * @return the subscription
     */
    @Override
    public Maybe<SubscriptionAPIWrapper> getSubscription() {
        // The request runs on the io scheduler. The cast requires the service to emit a
        // SubscriptionAPIWrapper instance, otherwise a ClassCastException reaches the subscriber.
        // Caching sits in doOnSuccess, so an error or empty result leaves the cache unchanged.
        return subscriptionApi.getSubscription()
                .toMaybe()
                .subscribeOn(Schedulers.io())
                .map(subscriptionWrapperBaseApiWrapper -> (SubscriptionAPIWrapper) subscriptionWrapperBaseApiWrapper)
                .doOnSuccess(subscriptionCache::save);
    }
}
