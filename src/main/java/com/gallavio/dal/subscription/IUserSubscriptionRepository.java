package com.gallavio.dal.subscription;

import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.subscription.model.SubscriptionWrapper;

import io.reactivex.Maybe;

public interface IUserSubscriptionRepository {
    /**
     * Fetched from network, saved on cache and emitted
     *
     * @return the subscription
     */
    Maybe<SubscriptionAPIWrapper> getSubscription();

    /**
     * Concrete subclass so the cache can store and read back the subscription response by a fixed
     * class.
     */
    class SubscriptionAPIWrapper extends BaseApiWrapper<SubscriptionWrapper> {

    }
}
