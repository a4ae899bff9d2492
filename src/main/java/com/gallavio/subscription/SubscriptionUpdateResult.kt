package com.gallavio.subscription

/**
 * Update subscription plan status
 */
sealed class SubscriptionUpdateResult {
    /**
     * Subscription update completed successfully.
     * @property planName name of the plan after the operation completed successfully
     */
    internal class SubscriptionUpdateCompleted(val planName: String) : SubscriptionUpdateResult()
    /**
     * Subscription update failed
     * @property reason optional reason why the operation failed
     */
    internal class SubscriptionUpdateFailed(val reason: String? = null) : SubscriptionUpdateResult()
}
