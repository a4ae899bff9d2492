/*
 * Asks the user to confirm a plan change before performing it: updatePlan stores the request and
 * opens the confirmation screen with the plan as EXTRA_PLAN, and only an OK result for that screen
 * runs the inherited change with the stored plan. Passing false for showSuccessDialog means
 * success ends with a toast, the screen closing and account settings opening, rather than a
 * dialog.
 */
package com.gallavio.subscription

import android.app.Activity
import android.content.Intent
import com.gallavio.client.account.SubscriptionHandler
import com.gallavio.client.controller.Controller.ScreenID
import com.gallavio.client.ui.SubscriptionScreen
import com.gallavio.subscription.model.Plan

/**
 * Implementation of [SubscriptionUpdateListener] with complex interaction.
 * This implementation triggers a confirmation screen and acts on
 * the selected result.
 */
internal class ConfirmedSubscriptionPlanUpdate(
        screen: SubscriptionScreen,
        subscriptionHandler: SubscriptionHandler) : DefaultSubscriptionPlanUpdate(
        screen,
        subscriptionHandler,
        false) {

    /**
     * Holds the latest request until a result arrives; a later updatePlan call replaces it, and a
     * null value makes an OK result do nothing.
     */
    private var pendingRequest: PendingRequest? = null

    override fun updatePlan(plan: Plan, availablePlans: List<Plan>) {
        pendingRequest = PendingRequest(plan, availablePlans)
        displayManager.showScreenForResult(
                ScreenID.SUBSCRIPTION_PLAN_UPDATE_CONFIRMATION_SCREEN_ID,
                screen,
                mapOf(
                        "EXTRA_PLAN" to plan))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ScreenID.SUBSCRIPTION_PLAN_UPDATE_CONFIRMATION_SCREEN_ID.ordinal
                && resultCode == Activity.RESULT_OK) {
            pendingRequest?.let {
                super.updatePlan(it.plan, it.availablePlans)
            }
        }
    }

    private data class PendingRequest(
            val plan: Plan,
            val availablePlans: List<Plan>)
}
