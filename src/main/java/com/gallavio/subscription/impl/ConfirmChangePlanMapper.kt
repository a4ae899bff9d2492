/*
 * Maps a wrapped confirm-change response to an update result, carrying the display name of the
 * plan given at construction, so each mapper instance serves one plan change.
 */
package com.gallavio.subscription.impl

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.subscription.SubscriptionUpdateResult
import com.gallavio.subscription.model.ConfirmChangePlanResponse
import com.gallavio.subscription.model.Plan
import io.reactivex.functions.Function

class ConfirmChangePlanMapper(private val plan: Plan) : Function<BaseApiWrapper<ConfirmChangePlanResponse>, SubscriptionUpdateResult> {
    /**
     * Data is checked first, so a response holding both data and an error counts as completed;
     * with neither, the failure carries no code.
     */
    override fun apply(response: BaseApiWrapper<ConfirmChangePlanResponse>): SubscriptionUpdateResult = when {
        response.data != null -> SubscriptionUpdateResult.SubscriptionUpdateCompleted(plan.displayname)
        response.error != null -> SubscriptionUpdateResult.SubscriptionUpdateFailed(response.error.code)
        else -> SubscriptionUpdateResult.SubscriptionUpdateFailed()
    }
}
