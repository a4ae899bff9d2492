/*
 * Shows the email validation notification once, after a delay set by the customization. schedule
 * enqueues a one-time request. doWork asks observeUserLoggedIn for the first validation result of
 * the user's emails. Only when that result is true and no credential check is pending does it read
 * the emails again and pass whether any are pending validation to the notification controller.
 */
package com.gallavio.android.work.emailinvitation

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.di.ServiceFactory as CompositionRoot
import app.email.invitation.CustomizationInvitationSettings
import app.email.invitation.EmailValidation
import com.gallavio.android.AndroidCustomization
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/** Worker that shows the email validation notification when the user's emails call for it. */
internal class EmailInvitationNotificationWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    companion object {
        @JvmStatic
        fun schedule(context: Context) {
            val controller = Controller.getInstance()
            // Used as the one-time request's initial delay in minutes; for example, 30 delays the
            // run by half an hour.
            val repeatIntervalNotification = controller.customization.emailInvitationInitialDelayMinutes

            // REPLACE cancels any pending request with this name, so each call restarts the delay
            // from now.
            WorkManager
                .getInstance(context)
                .enqueueUniqueWork(
                    TAG,
                    ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequest
                        .Builder(EmailInvitationNotificationWorker::class.java)
                        .addTag(TAG)
                        .setInitialDelay(repeatIntervalNotification.toLong(), TimeUnit.MINUTES)
                        .build(),
                )
        }

        /** Emits only when the email check yields true and the user is logged in. */
        @JvmStatic
        fun observeUserLoggedIn(context: Context): Maybe<Boolean> =
            CompositionRoot
                .createUserEmailRepository(context)
                .observeEmails()
                .compose(
                    EmailValidation.createValidationTransformer(
                        CustomizationInvitationSettings(AndroidCustomization(context)),
                    ),
                ).firstElement()
                .subscribeOn(Schedulers.io())
                .filter { it }
                .filter { isUserLoggedIn() }

        private fun isUserLoggedIn(): Boolean {
            val configuration = AppInitializer.getInstance().controller.configuration
            return !configuration.isCredCheckPending
        }
    }

    override fun doWork(): Result {
        // The second read of the emails supplies the list itself, since observeUserLoggedIn emits
        // only the Boolean. Both reads take just their first emission.
        observeUserLoggedIn(applicationContext)
            .flatMapObservable { CompositionRoot.createUserEmailRepository(applicationContext).observeEmails() }
            .firstElement()
            .map { EmailValidation.hasEmailsPendingValidation(it) }
            .onErrorComplete()
            .subscribe {
                // onErrorComplete above means a failed read or check shows no notification instead
                // of reaching this consumer.
                val notificationController =
                    Controller
                        .getInstance()
                        .controller
                notificationController.showEmailValidationNotification(it)
            }

        // Success is returned at once. The chain keeps running after doWork returns, and its
        // outcome does not affect the result.
        return Result.success()
    }
}

private const val TAG = "EmailInvitationNotificationWorker"
