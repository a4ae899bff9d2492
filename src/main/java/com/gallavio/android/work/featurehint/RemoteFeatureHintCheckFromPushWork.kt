/*
 * A one-off job, scheduled from a push, fetches the remote feature hint one minute later. During
 * daytime it hands the hint's feature type to the round-robin handler and moves the periodic
 * FeatureHintWorker to the day after the hint ends. It uses the same daytime gate and hourly
 * linear backoff as FeatureHintWorker, and the fetch runs on an io thread after doWork has already
 * returned success.
 */
package com.gallavio.android.work.featurehint

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.RoundRobinNotificationHandler
import com.gallavio.featurehint.model.FeatureHint
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import app.di.ServiceFactory
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.Duration

class RemoteFeatureHintCheckFromPushWork(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    override fun doWork(): Result {
        val controller = Controller.getInstance()

        return if (controller.customization.isDayTime) {
            AppLogger.debug(TAG) { "Will execute the job now" }

            // When a credential check is pending, the chain ends empty and no fetch is made; fetch
            // or handling errors are only logged.
            Single.fromCallable { isAvailable() }
                .filter { it }
                .map { ServiceFactory.createFeatureHintHelper() }
                .flatMap { it.getFeatureHint() }
                .map { handleHint(it) }
                .subscribeOn(Schedulers.io())
                .subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR)

            Result.success()
        } else {
            AppLogger.debug(TAG) { "The job should not be executed at this time, will try again in +/- 1h" }
            Result.retry()
        }
    }

    private fun handleHint(hint: FeatureHint) {
        val featureType = hint.featureType

        AppLogger.info(TAG) { "Remote feature hint notification: $featureType" }

        // A hint without a feature type shows nothing, but the next check is still scheduled.
        if (null != featureType) {
            val notificationHandler =
                RoundRobinNotificationHandler(Controller.getInstance())
            notificationHandler.onNotificationShown(featureType)
        }

        scheduleNextCheck(hint)
    }

    /**
     * Example: with an end date 3.5 days ahead, standardDays is 3, so the periodic work restarts
     * after a 4-day delay; with an end date already past, the delay is zero or less.
     */
    private fun scheduleNextCheck(hint: FeatureHint) {
        val endDate = DateTime(hint.endDate)

        val timeToHint = Duration(DateTime.now(), endDate)

        // Resume the periodic hint work the day after the hint ends
        FeatureHintWorker.rescheduleWork(applicationContext, timeToHint.standardDays.plus(1))
    }

    private fun isAvailable(): Boolean {
        return AppInitializer
                .getInstance()
                .controller
                .configuration
                .isCredCheckPending
                .not()
    }

    companion object {
        private const val TAG = "RemoteFeatureHintCheckFromPushWork"

        @JvmStatic
        fun schedule(context: Context) {
            // No unique name is used, so every push enqueues another one-off check.
            AppLogger.debug(TAG) { "Scheduling work" }

            val workManager = WorkManager.getInstance(context)

            workManager.enqueue(
                OneTimeWorkRequestBuilder<RemoteFeatureHintCheckFromPushWork>()
                    .addTag(TAG)
                    .setInitialDelay(1, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
                    .build()
            )
        }
    }
}
