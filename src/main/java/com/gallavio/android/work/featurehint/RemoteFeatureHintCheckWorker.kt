/*
 * Runs a daily WorkManager job, kept unique by its tag, that fetches a remote feature hint only in
 * daytime, records each run's time in the store and passes the hint to the round-robin
 * notification handler before rescheduling follow-up work. Outside daytime it returns retry, so
 * the backoff tries again later. reportIfOverdue reads the same stored time and reports a
 * non-fatal timeout when it is too old. The fetch runs asynchronously, so doWork finishes before
 * the hint is handled.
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
import com.gallavio.android.NonFatalError
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.RoundRobinNotificationHandler
import com.gallavio.featurehint.model.FeatureHint
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import com.gallavio.util.toNullable

import app.di.ServiceFactory
import app.store.StoreHandle

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Duration

class RemoteFeatureHintCheckWorker(
        context: Context,
        workerParams: WorkerParameters
) : Worker(context, workerParams) {
    companion object Scheduler {
        private const val TAG = "RemoteFeatureHintCheckWorker"
        private const val DAYS_BEFORE_REPORT = 2L

        @JvmStatic
        fun schedule(context: Context) {
            AppLogger.debug(TAG) { "Scheduling work" }

            val work = PeriodicWorkRequestBuilder<RemoteFeatureHintCheckWorker>(1, TimeUnit.DAYS)
                    .addTag(TAG)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
                    .build()

            // KEEP leaves an already enqueued job with this tag untouched, so repeated calls do
            // not reset its timing.
            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, work)
        }

        @JvmStatic
        fun reportIfOverdue() {
            val store = ServiceFactory.getStore()
            val lastCheck: DateTime? =
                    StoreHandle(store).store.getOptional(TAG, DateTime::class.java).toNullable()

            // With no stored time, nothing is reported.
            lastCheck?.let {
                // Counts calendar days between local dates: last check on day 1 at 23:00 and now
                // on day 4 gives 3, which exceeds 2 and reports, while day 3 gives 2 and does not.
                val daysSinceLastCheck =
                        Days.daysBetween(lastCheck.toLocalDate(), DateTime.now().toLocalDate())
                if (daysSinceLastCheck.days > DAYS_BEFORE_REPORT) {
                    NonFatalError.create(TAG).onError(TimeoutException("Remote feature hint check not " +
                            "running for more than $DAYS_BEFORE_REPORT days"))
                }
            }
        }
    }

    override fun doWork(): Result {
        val initialization = Controller.getInstance().customization.isDayTime
        return if (initialization) {
            // Stored before the check, so it records that the job ran even when the fetch is
            // skipped or fails.
            saveLastCheckTime()
            AppLogger.debug(TAG) { "Will execute the job now" }

            Single.fromCallable { canRunCheck() }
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

    private fun scheduleNextCheck(hint: FeatureHint) {
        // An end date 3.5 days ahead gives standardDays 3, since whole days are truncated, and
        // adding one gives 4.
        val daysDuration = Duration(DateTime.now(), DateTime(hint.endDate))
        val tomorrow = 1L

        FeatureHintWorker.rescheduleWork(applicationContext, daysDuration.standardDays + tomorrow)
    }

    private fun canRunCheck(): Boolean {
        val configuration = AppInitializer.getInstance().controller.configuration
        return !configuration.isCredCheckPending
    }

    private fun saveLastCheckTime() {
        val now = DateTime.now()
        val store = ServiceFactory.getStore()
        StoreHandle(store).put(TAG, now)
    }

    private fun handleHint(hint: FeatureHint) {
        val featureType = hint.featureType
        AppLogger.info(TAG) { "Remote feature hint notification: $featureType" }

        // Without a feature type nothing is recorded, but the next check is still scheduled.
        featureType?.let { RoundRobinNotificationHandler(Controller.getInstance()).onNotificationShown(it) }

        scheduleNextCheck(hint)
    }
}
