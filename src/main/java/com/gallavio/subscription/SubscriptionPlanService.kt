package com.gallavio.subscription

import com.gallavio.subscription.model.Plan
import io.reactivex.Single

/**
 * Service that is used to communicate a change in Plan.
 */
interface SubscriptionPlanService {
    /**
     * Name of this service.
     */
    val serviceName: String

    /**
     * Main method for this service, it triggers the change of plan.
     */
    fun updatePlan(plan: Plan): Single<String>
}
