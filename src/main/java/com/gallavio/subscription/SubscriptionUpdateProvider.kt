package com.gallavio.subscription

/**
 * Provides [SubscriptionUpdateListener] instances.
 */
interface SubscriptionUpdateProvider {
    /**
     * Allow to create a new [SubscriptionUpdateListener] for the given name.
     */
    fun getPlanUpdate(name: String): SubscriptionUpdateListener

    /**
     * Return the default implementation.
     */
    val planUpdate: SubscriptionUpdateListener
}
