/*
 * Adds a write so fetched subscriptions can be cached and read back.
 */
package com.gallavio.dal.subscription

interface MutableSubscriptionRepository : IUserSubscriptionRepository {

    fun putSubscription(subscription: IUserSubscriptionRepository.SubscriptionAPIWrapper)
}
