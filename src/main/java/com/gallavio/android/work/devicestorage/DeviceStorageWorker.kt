/*
 * Runs a once-a-day background check of device storage that may show a free-up-space notification.
 * schedule enqueues a unique periodic request, and each doWork run starts checkDeviceStorage. That
 * check builds a FreeUpSpaceCriticalNotifier on the io scheduler only when no credential check is
 * pending and the notifier reports it can execute.
 */
package com.gallavio.android.work.devicestorage

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.FreeUpSpaceCriticalNotifier
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/** Periodic worker checking the storage status of the device */
internal class DeviceStorageWorker(
    context: Context,
    workerParams: WorkerParameters,
) : Worker(context, workerParams) {
    companion object {
        private val isStorageCheckAllowed: Boolean
            get() {
                val configuration = AppInitializer.getInstance().controller.configuration
                return !configuration.isCredCheckPending
            }

        @JvmStatic
        fun schedule(context: Context) {
            AppLogger.debug(TAG) { "Scheduling work" }

            val stateTrackerWorkRequest =
                PeriodicWorkRequestBuilder<DeviceStorageWorker>(1, TimeUnit.DAYS)
                    .addTag(TAG)
                    .build()

            // KEEP leaves an already enqueued request with this unique name in place, so repeated
            // calls do not reset its one-day period.
            WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(
                    TAG,
                    ExistingPeriodicWorkPolicy.KEEP,
                    stateTrackerWorkRequest,
                )
        }

        /** Runs the free-up-space check when it is allowed and can be executed */
        @JvmStatic
        fun checkDeviceStorage() {
            // Each filter turns the chain into a Maybe that completes without emitting, so a false
            // flag or a notifier that cannot execute ends quietly. Errors go to the logging
            // consumer instead of being thrown.
            Single
                .fromCallable { isStorageCheckAllowed }
                .filter { it }
                .map { FreeUpSpaceCriticalNotifier(Controller.getInstance()) }
                .filter { it.canExecute() }
                .map { it.execute() }
                .subscribeOn(Schedulers.io())
                .subscribe(
                    DisposableUtils.emptyConsumer(),
                    DisposableUtils.LOG_ERROR,
                )
        }
    }

    override fun doWork(): Result {
        AppLogger.debug(TAG) { "Checking device storage status" }

        // The check runs asynchronously, so success is returned without waiting for it and
        // regardless of its outcome.
        checkDeviceStorage()

        return Result.success()
    }
}

private const val TAG = "DeviceStorageWorker"
