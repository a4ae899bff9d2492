/*
 * Changes the subscription plan in the background and reports the outcome on the screen.
 * updatePlan logs a start event, runs SubscriptionHandler.changePlan on the io scheduler and
 * receives its result on the main thread, with a progress dialog shown meanwhile; success or
 * failure then logs an analytics event and shows a dialog or toast. The progress dialog id is the
 * only mutable state, shared by showProgress and dismissProgress. As OnUpdateListener it also
 * receives the credential check's refresh, which closes the screen.
 */
package com.gallavio.subscription

import android.os.Bundle
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.monitor.AnalyticsExtras
import com.gallavio.analytics.monitor.Monitor
import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.client.account.SubscriptionHandler
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.ChooseSubscriptionScreenController
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.Controller.ScreenID
import com.gallavio.client.controller.OnUpdateListener
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.client.ui.SubscriptionScreen
import com.gallavio.functional.ValueSupplier
import com.gallavio.platform.PlatformLocator
import com.gallavio.subscription.model.Plan
import com.gallavio.util.AppLogger
import com.gallavio.util.Iso8601Parser
import com.gallavio.util.StringUtils
import app.messages.MessageResolver
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

/**
 * Default implementation of [SubscriptionUpdateListener].
 *
 * @property screen Current view, used for refresh purpose and as dialog parent.
 * @property subscriptionHandler Instance of subscriptionHandler to retrieve the [SubscriptionHandler.SubscriptionInfo]
 * @property showSuccessDialog Flag to show success dialog when showing SubscriptionUpdateSucceeded
 * and close current view after dismiss.
 */
internal open class DefaultSubscriptionPlanUpdate constructor(
        protected val screen: SubscriptionScreen,
        private val subscriptionHandler: SubscriptionHandler,
        private val showSuccessDialog: Boolean = true,
        private val controller: Controller = Controller.getInstance(),
        protected val displayManager: ScreenNavigator = Controller.getInstance().displayManager,
        private val localization: MessageResolver = Controller.getInstance().localization,
        private val configuration: Configuration = Controller.getInstance().configuration,
        private val analytics: Monitor = AnalyticsRegistry.monitor
) : SubscriptionUpdateListener, OnUpdateListener {

    /**
     * Id returned by showProgressDialog, or -1 when no dialog is open; dismissProgress resets it,
     * so a second dismiss does nothing.
     */
    private var progressId = -1

    /**
     * Called back by the credential check started in onUpdateSucceeded, which is given this object
     * as its listener.
     */
    override fun onRefresh() {
        screen.close()
    }

    /**
     * Stores the new dialog's id, overwriting any earlier one without hiding it.
     */
    private fun showProgress() {
        val message = localization.lookup("message_please_wait")
        progressId = displayManager.showProgressDialog(screen, message)
    }

    private fun dismissProgress() {
        if (progressId != -1) {
            displayManager.hideProgressDialog(screen, progressId)
            progressId = -1
        }
    }

    private fun closeScreen() {
        screen.close()
    }

    private fun openAccountSettings() {
        displayManager.showScreen(
                ScreenID.ACCOUNT_SETTINGS_SCREEN_ID,
                Bundle().apply {
                    putInt("TABID", 1)
                })
    }

    /**
     * The event extras are the plan's name and paymentType, the same pair logged on completion and
     * on failure.
     */
    override fun updatePlan(plan: Plan, availablePlans: List<Plan>) {
        analytics.logEventWithExtras(Event.SUBSCRIPTION_UPDATE_STARTED, AnalyticsExtras().apply {
            setString(ExtraKey.PLAN_NAME, plan.name)
            setString(ExtraKey.PLAN_PAYMENT_TYPE, plan.paymentType)
        })
        // changePlan runs once per subscribe on an io thread; both subscriber callbacks run on the
        // main thread after the progress dialog is dismissed, because doOnSuccess and doOnError
        // sit upstream of the subscriber.
        Single
                .fromCallable(Callable {
                    subscriptionHandler.changePlan(plan)
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Runs when subscribe is called, on the calling thread, so the dialog appears
                    // before changePlan is scheduled.
                    showProgress()
                }
                .doOnSuccess {
                    dismissProgress()
                }
                .doOnError {
                    dismissProgress()
                }
                .subscribe({ subscriptionInfo ->
                    onUpdateSucceeded(subscriptionInfo, plan, availablePlans)
                }, { t ->
                    onUpdateFailed(plan, t)
                })
    }

    private fun onUpdateSucceeded(
            subscriptionInfo: SubscriptionHandler.SubscriptionInfo,
            plan: Plan,
            availablePlans: List<Plan>) {
        AppLogger.debug(
                "DefaultSubscriptionPlanUpdate",
                ValueSupplier { "Subscription update succeeded" })
        analytics.logEventWithExtras(Event.SUBSCRIPTION_UPDATE_COMPLETED, AnalyticsExtras().apply {
            setString(ExtraKey.PLAN_NAME, plan.name)
            setString(ExtraKey.PLAN_PAYMENT_TYPE, plan.paymentType)
        })

        // Both steps can run: a pending credential check starts its login, and the success dialog
        // or toast still follows.
        if (configuration.isCredCheckPending) {
            PlatformLocator.createCredentialCheck(
                    screen,
                    controller,
                    this,
                    PlatformLocator.getScheduler())
                    .startLogin()
        }
        // With the dialog, the screen closes only when OK is pressed; otherwise it closes at once
        // and account settings open.
        if(showSuccessDialog){
            PlatformLocator.getScheduler()
                    .showMessageDialog(screen,
                            null,
                            buildSuccessMessage(subscriptionInfo, availablePlans),
                            localization.lookup("dialog_ok"),
                            Runnable {
                                closeScreen()
                            })
        }
        else{
            // The success message, with the plan's display name filled in, shows as a long toast.
            displayManager
                    .showLongToast(localization.lookup("choosesubscription_msgUpdateSucceeded_sync")
                            .replace("\${PLAN_NAME}", plan.displayname))
            closeScreen()
            openAccountSettings()
        }


    }

    private fun onUpdateFailed(
            plan: Plan,
            t: Throwable) {
        AppLogger.error("DefaultSubscriptionPlanUpdate",
                ValueSupplier { "Subscription update failed" },
                t)
        analytics.logEventWithExtras(Event.SUBSCRIPTION_UPDATE_FAILED, AnalyticsExtras().apply {
            setString(ExtraKey.PLAN_NAME, plan.name)
            setString(ExtraKey.PLAN_PAYMENT_TYPE, plan.paymentType)
        })
        // Progress is already dismissed by doOnError; the dialog text comes from getErrorMessage
        // for the thrown error.
        PlatformLocator.getScheduler().showErrorDialog(screen, ChooseSubscriptionScreenController.getErrorMessage(t))
    }

    /**
     * Picks one of three messages. A null subscriptionInfo, or a blank planName or nextRenewal
     * with no migration, keeps the generic one. A non-blank migrateToPlan takes priority over
     * planName.
     */
    fun buildSuccessMessage(subscriptionInfo: SubscriptionHandler.SubscriptionInfo?,
                            availablePlans: List<Plan>): String {
        var message = localization.lookup("choosesubscription_msgUpdateSucceeded")

        subscriptionInfo?.let {
            if (StringUtils.isNotBlank(it.migrateToPlan)) {
                // Migrated to plan
                var displayname = it.migrateToPlan
                // Maps the plan name to a display name; if several plans match, the last one wins,
                // and with no match the raw name stays. Example: migrateToPlan "gold" with an
                // available plan named "gold" whose displayname is "Gold Plan" puts "Gold Plan" in
                // place of ${MIGRATETOPLAN}.
                availablePlans.forEach { p ->
                    // Best possible effort
                    if (p.name == it.migrateToPlan) {
                        displayname = p.displayname
                    }
                }
                message = localization.lookup("choosesubscription_msgUpdateSucceeded_migratetoplan")
                message = message.replace("\${MIGRATETOPLAN}", displayname)
            } else {
                // Upgrading or downgrading plan
                if (StringUtils.isNotBlank(it.planName)
                        && StringUtils.isNotBlank(it.nextRenewal)) {
                    var displayname = it.planName
                    // Same lookup as for migration, applied to planName.
                    availablePlans.forEach { p ->
                        // Best possible effort
                        if (p.name == it.planName) {
                            displayname = p.displayname
                        }
                    }
                    message = localization.lookup("choosesubscription_msgUpdateSucceeded_plan")
                    message = message.replace("\${PLAN}", displayname)

                    // If nextRenewal fails to parse, the error is only logged, and the message
                    // returns with ${PLAN} filled but ${EXPIRATION_DATE} left as literal text.
                    try {
                        val date = Iso8601Parser.parse(it.nextRenewal)
                        // The parsed renewal time is handed to getFallbackForId, whose text fills
                        // ${EXPIRATION_DATE}.
                        val fallbackForId = localization.getFallbackForId(date.time.time)
                        message = message.replace("\${EXPIRATION_DATE}", fallbackForId)
                    } catch (e: Exception) {
                        AppLogger.error("DefaultSubscriptionPlanUpdate",
                                ValueSupplier { "Error trying to parse and write next renewal in message. Next renewal value: ${it.nextRenewal}" },
                                e)
                    }
                }
            }
        }
        return message
    }

    companion object
}
