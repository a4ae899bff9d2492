/*
 * Confirmation screen for switching to a subscription plan passed in the launching intent. It
 * fills the title, description, price and button labels from localized templates, substituting the
 * plan's fields for literal placeholders. Only the primary button sets RESULT_OK before finishing.
 * Back, Up and the secondary button all finish without setting a result, so the caller receives
 * the default result.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import bd.com.robi.mydrive.R
import com.gallavio.android.AppInitializer
import com.gallavio.androidsync.ViewIds
import com.gallavio.client.controller.Controller
import com.gallavio.client.ui.StartupGuard
import com.gallavio.subscription.model.Plan
import com.gallavio.ui.common.BaseActivity
import com.google.android.material.button.MaterialButton
import app.messages.MessageResolver

class SubscriptionPlanUpdateConfirmationActivity : BaseActivity(), StartupGuard {

    /**
     * Precondition: the intent must carry a Plan under "EXTRA_PLAN". Otherwise the cast throws on
     * first access, which happens in onCreate.
     */
    private val plan: Plan by lazy {
        intent.getSerializableExtra("EXTRA_PLAN") as Plan
    }

    /**
     * Resolved on first use from the app-wide initializer.
     */
    private val localization: MessageResolver by lazy {
        AppInitializer.getInstance().localization
    }

    /**
     * Finishes with no result set, which the caller reads as a cancel.
     */
    override fun onBackPressed() {
        close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_plan_update_confirmation)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The escaped "\${" makes each placeholder a literal token rather than a Kotlin template,
        // and replace swaps every occurrence of it.
        findViewById<TextView>(
            ViewIds.activity_confirmation_card_title
        ).text = localization.lookup("subscription_plan_update_confirmation_card_title")
            .replace("\${PLAN_DISPLAY_NAME}", plan.displayname)

        findViewById<TextView>(
            ViewIds.activity_confirmation_card_description
        ).text =
            localization.lookup("subscription_plan_update_confirmation_card_description")
                .replace("\${PLAN_DESCRIPTION}", plan.description)

        // For example, "${PLAN_PRICE} ${PLAN_CURRENCY}" with price 100 and currency "BDT" becomes
        // "100 BDT". The price is inserted through its toString.
        findViewById<TextView>(
            ViewIds.activity_confirmation_card_price
        ).text = localization.lookup("subscription_plan_update_confirmation_card_price")
            .replace("\${PLAN_PRICE}", plan.price.toString())
            .replace("\${PLAN_CURRENCY}", plan.currency)

        findViewById<MaterialButton>(
            ViewIds.activity_confirmation_primary_button
        ).text = localization.lookup("subscription_plan_update_confirmation_button_ok")
            .replace("\${PLAN_PRICE}", plan.price.toString())
            .replace("\${PLAN_CURRENCY}", plan.currency)

        findViewById<MaterialButton>(
            ViewIds.activity_confirmation_secondary_button
        ).text = localization.lookup("subscription_plan_update_confirmation_button_cancel")

        // Confirmation is the only path that reports RESULT_OK, set before finishing so the caller
        // receives it.
        findViewById<MaterialButton>(
            ViewIds.activity_confirmation_primary_button
        ).setOnClickListener {
            setResult(RESULT_OK)
            close()
        }

        findViewById<MaterialButton>(
            ViewIds.activity_confirmation_secondary_button
        ).setOnClickListener {
            close()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        close()
        return true
    }

    override fun getScreenId(): Controller.ScreenID {
        return Controller.ScreenID.SUBSCRIPTION_PLAN_UPDATE_CONFIRMATION_SCREEN_ID
    }

    override fun getActivity2(): Activity = this

    /**
     * All exits funnel through here and simply finish the activity.
     */
    private fun close() {
        finish()
    }

}
