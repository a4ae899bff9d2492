package com.gallavio.subscription

import com.gallavio.subscription.model.Plan
import io.reactivex.Single

/**
 * Checks the status of plan change operation
 */
interface PlanChangeStatusCheck {
    /**
     * Perform the operation needed to verify if a subscription plan update is
     * performed successfully.
     * This has to be Executed on a background thread.
     * @param plan Selected plan to verify
     * @param resultToken a token reported by the server
     * @return either an object if verification succeeds or an Exception if fails.
     */
    fun verifyPlanChange(plan: Plan, resultToken: String): Single<SubscriptionUpdateResult>
}
