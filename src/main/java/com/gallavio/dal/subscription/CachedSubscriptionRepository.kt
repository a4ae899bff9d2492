package com.gallavio.dal.subscription

import io.reactivex.Maybe

/**
 * Decorator class that wraps around a [SubscriptionCache] instance to provide
 * a [MutableSubscriptionRepository] interface to it. All cache calls are run
 * without specifying a scheduler thread.
 */
class CachedSubscriptionRepository(private val cacheManager: SubscriptionCache) : MutableSubscriptionRepository {

    /**
     * Replaces the cached value; the next read of subscription returns it.
     */
    override fun putSubscription(newSubscription: IUserSubscriptionRepository.SubscriptionAPIWrapper) {
        cacheManager.save(newSubscription)
    }

    /**
     * Whatever scheduler the caller subscribes on runs the load.
     */
    override fun getSubscription(): Maybe<IUserSubscriptionRepository.SubscriptionAPIWrapper>
        = cacheManager.load()
}
