/*
 * Runs a periodic job that, during daytime, starts round-robin feature hint notifications unless a
 * credential check is pending. Both schedule and rescheduleWork go through scheduleWork, which
 * enqueues unique periodic work under one name with the KEEP policy, so a repeated schedule call
 * leaves already queued work untouched. doWork returns at once, while the enabled check and the
 * subscription run on an RxJava io thread.
 */
package com.gallavio.android.work.featurehint

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.RoundRobinNotificationHandler
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class FeatureHintWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        val controller = Controller.getInstance()

        // Outside daytime the run is retried under the LINEAR one-hour backoff, so the next try
        // comes about an hour later and the delay grows by an hour per attempt.
        return if (controller.customization.isDayTime) {
            AppLogger.debug(TAG) { "Will execute the job now" }

            // A false result from isEnabled is filtered out, so no handler is created; errors go
            // to LOG_ERROR and never change the worker's result.
            Single.fromCallable { isEnabled() }
                .filter { it }
                .map {
                    RoundRobinNotificationHandler(Controller.getInstance())
                }
                .map { it.subscribeToNotifications() }
                .subscribeOn(Schedulers.io())
                .subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR)

            Result.success()
        } else {
            AppLogger.debug(TAG) { "The job should not be executed at this time, will try again in +/- 1h" }
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "FeatureHintWorker"
        private const val FEATURE_HINT_WORK_QUEUE = "FeatureHintWorker"

        @JvmStatic
        fun schedule(context: Context) {
            AppLogger.debug(TAG) { "Scheduling work" }
            val controller = Controller.getInstance()
            // The period in days also serves as the initial delay; with 7, the first run comes
            // after 7 days and then every 7 days.
            scheduleWork(context, controller.customization.featureHintPeriodInDays)
        }

        private fun isEnabled(): Boolean {
            return AppInitializer
                    .getInstance()
                    .controller
                    .configuration
                    .isCredCheckPending
                    .not()
        }

        /**
         * Cancelling by tag first ends the existing work, which lets the KEEP policy in
         * scheduleWork enqueue the request with the new delay.
         */
        fun rescheduleWork(context: Context, dayCount: Long) {
            AppLogger.debug(TAG) { "Rescheduling work in $dayCount days" }
            WorkManager.getInstance(context)
                .cancelAllWorkByTag(FEATURE_HINT_WORK_QUEUE)
            scheduleWork(context, dayCount)
        }

        private fun scheduleWork(context: Context, dayCount: Long) {
            val controller = Controller.getInstance()
            // The period always comes from customization; dayCount only sets the delay before the
            // first run.
            val periodDays = controller.customization.featureHintPeriodInDays
            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork(
                            FEATURE_HINT_WORK_QUEUE,
                            ExistingPeriodicWorkPolicy.KEEP,
                            PeriodicWorkRequestBuilder<FeatureHintWorker>(
                                    periodDays,
                                    TimeUnit.DAYS
                            )
                                    .setInitialDelay(dayCount, TimeUnit.DAYS)
                                    .addTag(FEATURE_HINT_WORK_QUEUE)
                                    .setBackoffCriteria(
                                            BackoffPolicy.LINEAR,
                                            1,
                                            TimeUnit.HOURS
                                    )
                                    .build()
                    )
        }
    }
}
