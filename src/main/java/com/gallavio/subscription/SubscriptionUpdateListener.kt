/*
 * Plan change entry point; onActivityResult is a no-op unless an implementation waiting on a
 * screen result overrides it.
 */
package com.gallavio.subscription

import android.content.Intent
import com.gallavio.subscription.model.Plan

interface SubscriptionUpdateListener {
    fun updatePlan(plan: Plan, availablePlans: List<Plan>)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Do nothing
    }
}
