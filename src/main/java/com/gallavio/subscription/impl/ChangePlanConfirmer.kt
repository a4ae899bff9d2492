/*
 * Confirms a pending plan change by sending the transaction id to the subscription client, then
 * maps the wrapped response into an update result named after the chosen plan.
 */
package com.gallavio.subscription.impl

import com.gallavio.subscription.PlanChangeStatusCheck
import com.gallavio.subscription.SubscriptionUpdateResult
import com.gallavio.subscription.model.Plan
import com.gallavio.subscription.sapi.SubscriptionService
import io.reactivex.Single

class ChangePlanConfirmer(private val subscriptionClient: SubscriptionService) : PlanChangeStatusCheck {
    override fun verifyPlanChange(plan: Plan, transactionId: String): Single<SubscriptionUpdateResult> {
        return subscriptionClient.confirmChangePlan(transactionId).map(ConfirmChangePlanMapper(plan))
    }
}
