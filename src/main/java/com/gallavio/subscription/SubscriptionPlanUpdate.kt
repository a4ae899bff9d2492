/*
 * Drives a subscription plan change in two asynchronous stages: updatePlan fetches a payment URL
 * off the main thread and opens it in the web-view screen, and onActivityResult picks up that
 * screen's result, reads a token from the returned URL and asks changePlanStatusCheck to verify
 * the change. The plan stored by updatePlan is the state linking the two stages, so updatePlan
 * must run before a web-view result can be acted on. Each stage shows a progress dialog while it
 * runs and reports its outcome with a toast and an analytics event.
 */
package com.gallavio.subscription

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.monitor.AnalyticsExtras
import com.gallavio.analytics.monitor.Monitor
import com.gallavio.client.controller.Controller
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.functional.ValueSupplier
import com.gallavio.subscription.SubscriptionUpdateResult.SubscriptionUpdateCompleted
import com.gallavio.subscription.SubscriptionUpdateResult.SubscriptionUpdateFailed
import com.gallavio.subscription.model.Plan
import com.gallavio.util.AppLogger
import app.messages.MessageResolver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException

/**
 * Manages the update of the subscription plan.
 *
 * @property activity the activity that initiates the subscription plan update process
 * @property paymentUrlProvider service to provide a url to perform the payment
 * @property changePlanStatusCheck service to check if the plan change was
 * successful or not
 * @property displayManager display manager to navigate among views
 * @property localization provides localized messages
 * @property analytics Logs analytics events
 */
class SubscriptionPlanUpdate(private val activity: Activity,
                             private val paymentUrlProvider: SubscriptionPlanService,
                             private val changePlanStatusCheck: PlanChangeStatusCheck,
                             private val displayManager: ScreenNavigator,
                             private val localization: MessageResolver,
                             private val analytics: Monitor) : SubscriptionUpdateListener {

    /**
     * Written by updatePlan and read by onActivityResult; while it is null, a web-view result is
     * dropped, and a second updatePlan call replaces the plan the result is matched against.
     */
    private var plan: Plan? = null
    /**
     * Id returned by the last showProgressDialog call; -1 means no dialog has been shown yet.
     */
    private var progressId = -1

    /**
     * The plan is stored before the request starts so that the later web-view result can be tied
     * to it. The request runs on the io scheduler and its callbacks run on the main thread.
     * Progress is shown on subscribe and hidden in doOnSuccess or doOnError, which run before the
     * subscriber's own callbacks.
     */
    override fun updatePlan(plan: Plan, availablePlans: List<Plan>) {
        this.plan = plan
        analytics.logEventWithExtras(
            Event.SUBSCRIPTION_UPDATE_STARTED,
            AnalyticsExtras().apply {
                setString(ExtraKey.PLAN_NAME, plan.name)
                setString(ExtraKey.PLAN_PAYMENT_TYPE, plan.paymentType)
            })
        paymentUrlProvider.updatePlan(plan)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnSuccess { hideProgress() }
                .doOnError { hideProgress() }
                .subscribe( this::paymentUrlRetrieved, { handlePaymentUrlError(plan, it) })
    }

    /**
     * Only results for the web-view screen, matched by its enum ordinal, with RESULT_OK are
     * handled. A missing RESULT_URL extra or no stored plan also returns silently, with no toast
     * or analytics event.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != Controller.ScreenID.WEB_VIEW_SCREEN_ID.ordinal) {
            return
        }
        if (resultCode == Activity.RESULT_OK) {
            val plan = this.plan
            val resultUrlString = data?.getStringExtra("RESULT_URL") ?: return
            if (plan == null) {
                return
            }
            // The token is the query parameter named after serviceName, the same value sent to the
            // web view as PARAM_CALLBACK. For example, if serviceName is "pay" and the result
            // URL's query is "pay=abc", the token is "abc".
            val resultToken = Uri.parse(resultUrlString).getQueryParameter(paymentUrlProvider.serviceName)
            if (resultToken != null) {
                changePlanStatusCheck.verifyPlanChange(plan, resultToken)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { showProgress() }
                        .doOnSuccess { hideProgress() }
                        .doOnError { hideProgress() }
                        .subscribe( { handleStatusResult(plan, it) }, { handleStatusError(plan, it) })
            } else {
                // With no token in the URL, only the failure event is logged; no toast is shown,
                // unlike the other failure paths.
                handleUpdateFailure(plan)
            }
        }
    }

    private fun handleUpdateFailure(plan: Plan) {
        analytics.logEventWithExtras(
            Event.SUBSCRIPTION_UPDATE_FAILED,
            AnalyticsExtras().apply {
                setString(ExtraKey.PLAN_NAME, plan.name)
                setString(ExtraKey.PLAN_PAYMENT_TYPE, plan.paymentType)
            })
    }

    /**
     * Opens the payment page, passing serviceName as the callback; its outcome returns through
     * onActivityResult under the same screen id.
     */
    private fun paymentUrlRetrieved( url: String ) {
        displayManager.showScreen(Controller.ScreenID.WEB_VIEW_SCREEN_ID, activity, 
            mapOf(
                "PARAM_URL" to url,
                "PARAM_CALLBACK" to paymentUrlProvider.serviceName
            )
        )
    }
    /**
     * An IOException selects the network-error message key, and any other error selects the
     * generic one.
     */
    private fun handlePaymentUrlError(plan: Plan, error: Throwable) {
        AppLogger.error(TAG, PaymentUrlErrorMessageSupplier, error)
        val errorMessageKey = if (error is IOException)
            "subscription_plan_update_payment_url_retrieval_failed__network_error"
        else
            "subscription_plan_update_payment_url_retrieval_failed__generic_error"
        displayManager.showLongToast(localization.lookup(errorMessageKey))
        analytics.logEventWithExtras(
            Event.SUBSCRIPTION_UPDATE_FAILED,
            AnalyticsExtras().apply {
                setString(ExtraKey.PLAN_NAME, plan.name)
                setString(ExtraKey.PLAN_PAYMENT_TYPE, plan.paymentType)
            })
    }

    /**
     * Handles a failure reported by the verification result, passing the reason, which may be
     * null, to getErrorMessage together with the subscription_plan_update key.
     */
    private fun handleUpdateError(plan: Plan, error: String?) {
        displayManager.showLongToast(localization.getErrorMessage(error, "subscription_plan_update"))
        analytics.logEventWithExtras(
            Event.SUBSCRIPTION_UPDATE_FAILED,
            AnalyticsExtras().apply {
                setString(ExtraKey.PLAN_NAME, plan.name)
                setString(ExtraKey.PLAN_PAYMENT_TYPE, plan.paymentType)
            })
    }

    /**
     * The when covers both subclasses of the sealed result. On success, the shown plan name comes
     * from the result, while the payment type comes from the stored plan.
     */
    private fun handleStatusResult(plan: Plan, result: SubscriptionUpdateResult) {
        when(result) {
            is SubscriptionUpdateCompleted -> showSuccess(result.planName, plan.paymentType)
            is SubscriptionUpdateFailed -> handleUpdateError(plan, result.reason)
        }
    }

    /**
     * Handles the verification call itself failing, as opposed to a failed result, choosing the
     * message key by IOException the same way as handlePaymentUrlError.
     */
    private fun handleStatusError(plan: Plan, error: Throwable) {
        AppLogger.error(TAG, StatusErrorMessageSupplier, error)
        val errorMessageKey = if (error is IOException)
            "subscription_plan_update_status_retrieval_failed__network_error"
        else
            "subscription_plan_update_status_retrieval_failed__generic_error"
        displayManager.showLongToast(localization.lookup(errorMessageKey))
        analytics.logEventWithExtras(
            Event.SUBSCRIPTION_UPDATE_FAILED,
            AnalyticsExtras().apply {
                setString(ExtraKey.PLAN_NAME, plan.name)
                setString(ExtraKey.PLAN_PAYMENT_TYPE, plan.paymentType)
            })
    }

    /**
     * The placeholder is replaced literally; a template "Now on ${PLAN_NAME}" with planName "Pro"
     * gives "Now on Pro". The activity is finished before the completion event is logged.
     */
    private fun showSuccess(planName: String, planType: String) {
        val template = localization.lookup("subscription_plan_update_succeeded")
        val message = template.replace("\${PLAN_NAME}", planName)
        displayManager.showLongToast(message)
        activity.finish()
        analytics.logEventWithExtras(
            Event.SUBSCRIPTION_UPDATE_COMPLETED,
            AnalyticsExtras().apply {
                setString(ExtraKey.PLAN_NAME, planName)
                setString(ExtraKey.PLAN_PAYMENT_TYPE, planType)
            })
    }

    /**
     * Each stage overwrites progressId with its own dialog, so hideProgress only closes the most
     * recent one.
     */
    private fun showProgress() {
        val progressMessage = localization.lookup("message_please_wait")
        progressId = displayManager.showProgressDialog(activity, progressMessage)
    }

    /**
     * Skips hiding while no dialog has been shown; progressId is not reset to -1 after the dialog
     * is hidden.
     */
    private fun hideProgress() {
        if (progressId != -1) {
            displayManager.hideProgressDialog(activity, progressId)
        }
    }

    /**
     * Fixed log messages handed to AppLogger as ValueSupplier objects.
     */
    private object PaymentUrlErrorMessageSupplier : ValueSupplier<String> {
        override fun get(): String = "Failed to retrieve payment url"
    }

    private object StatusErrorMessageSupplier : ValueSupplier<String> {
        override fun get(): String = "Failed to retrieve change plan status"
    }

    companion object {
        private const val TAG = "SubscriptionPlanUpdate"
    }
}
