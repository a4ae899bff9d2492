/*
 * Shows a puzzle notification on a repeating schedule of whole days, first firing at a configured
 * hour of the day. schedule turns that hour into an initial delay in minutes and enqueues one
 * unique periodic request with linear one-hour backoff. When the app customization disables the
 * puzzle, doWork asks for a retry, so the backoff applies. When the puzzle is enabled, doWork
 * starts an Rx chain that checks isAllowed and shows the notification on the main thread. It
 * returns success without waiting for that chain.
 */
package com.gallavio.android.work.puzzle

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import org.joda.time.DateTime
import org.joda.time.Duration
import java.util.concurrent.TimeUnit

class PuzzleNotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Retry delays grow linearly, one hour per attempt, from the backoff set in schedule.
        return if (Controller.getInstance().customization.isPuzzleAvailableInTheApp) {
            AppLogger.debug(TAG) { "Will execute the job now" }
            // The subscription is not kept or awaited. If isAllowed is false the Maybe is empty,
            // so nothing is shown, and errors are only logged.
            Single.fromCallable { isAllowed() }
                    .filter { it }
                    .observeOn(AndroidSchedulers.mainThread())
                    .map { Controller.getInstance().notificationController.showPuzzleNotification() }
                    .subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR)
            // Success is returned even when the notification was skipped, so a pending credential
            // check waits for the next period instead of a retry.
            Result.success()
        } else {
            AppLogger.debug(TAG) { "The job should not be executed at this time, will try again in +/- 1h" }
            Result.retry()
        }
    }

    companion object {

        private const val TAG = "PuzzleNotificationWorker"

        // not allowed while a credential check is pending
        private fun isAllowed(): Boolean {
            val configuration = AppInitializer.getInstance().controller.configuration
            return !configuration.isCredCheckPending
        }

        @JvmStatic
        fun schedule(context: Context) {
            AppLogger.debug(TAG) { "Scheduling work" }
            // The hour is compared with DateTime.hourOfDay, so it is read as an hour of the local
            // day.
            val hour = Controller.getInstance().customization.puzzleNotificationExpectedHour.toInt()
            // If the current hour equals the target, the delay is to tomorrow. For example, at
            // 07:15 with hour 9 the delay is 105 minutes, and at 14:30 it is 1110 minutes, to
            // 09:00 the next day.
            val initialDelay = if (DateTime.now().hourOfDay < hour)
                Duration(DateTime.now(), DateTime
                        .now()
                        .withTimeAtStartOfDay()
                        .plusHours(hour)).standardMinutes
            else
                Duration(DateTime.now(), DateTime
                        .now()
                        .withTimeAtStartOfDay()
                        .plusDays(1)
                        .plusHours(hour)).standardMinutes
            val interval = Controller.getInstance().customization.puzzleNotificationPeriodInDays
            // KEEP means a new hour or period takes effect only when no work of this name is
            // already enqueued.
            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork(
                            TAG,
                            ExistingPeriodicWorkPolicy.KEEP,
                            PeriodicWorkRequestBuilder<PuzzleNotificationWorker>(
                                    interval, TimeUnit.DAYS)
                                    .setInitialDelay(initialDelay, TimeUnit.MINUTES)
                                    .addTag(TAG)
                                    .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
                                    .build()
                    )
        }
    }
}
