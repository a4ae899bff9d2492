/*
 * Starts a plan update by asking the subscription client for a payment URL keyed by the plan name,
 * then unwraps it with PaymentUrlMapper, so server errors surface as a failed Single.
 */
package com.gallavio.subscription.impl

import com.gallavio.subscription.SubscriptionPlanService
import com.gallavio.subscription.model.Plan
import com.gallavio.subscription.sapi.SubscriptionService
import io.reactivex.Single

internal class PaymentUrlRepository(private val subscriptionClient: SubscriptionService) : SubscriptionPlanService {
    override val serviceName: String
        get() = "aocTransID"

    override fun updatePlan(plan: Plan): Single<String> {
        return subscriptionClient.getUserPaymentUrl(plan.name).map(PaymentUrlMapper)
    }
}
