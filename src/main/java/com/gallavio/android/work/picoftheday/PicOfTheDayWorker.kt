/*
 * Prepares the picture of the day in a daily background job and caches its image, unless the
 * server pushes that picture itself. schedule enqueues one unique periodic request named and
 * tagged TAG. When the server feature is present, createWork cancels every request with that tag
 * and stops. Otherwise it builds the picture and, for a server image not yet displayed, loads the
 * image through loadImage and saves the bitmap.
 */
package com.gallavio.android.work.picoftheday

import android.content.Context
import android.graphics.Bitmap
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.di.ServiceFactory
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ServerCaps
import com.gallavio.domain.service.ImageLoadOptions
import com.gallavio.util.AppLogger
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.concurrent.TimeUnit

class PicOfTheDayWorker(context: Context,
                        workerParams: androidx.work.WorkerParameters
) : RxWorker(context, workerParams) {

    override fun createWork(): Single<Result> {

        // With server push available, the local job is redundant, so it removes itself by tag and
        // reports success without waiting for the cancel Operation.
        if (ServiceFactory.createFeaturesHelper().checkFeature(
                        ServerCaps.Feature.POTD_PUSH_FROM_SERVER)) {
            AppLogger.info(TAG) { "POTD push from server available, unscheduling POTD work" }
            cancelScheduledWork(applicationContext)
            return Single.just(Result.success())
        }

        // The saved file's key is a fixed prefix plus the picture's image hash, so each distinct
        // image gets its own cache entry. Only a failed load or save turns into Result.retry().
        AppLogger.info(TAG) { "Executing POTD work" }

        // only runs while no credential check is pending
        return Single.fromCallable { !Controller.getInstance().configuration.isCredCheckPending }
                .filter { it }
                .flatMap { ServiceFactory.createPicOfTheDayManager().generatePicOfTheDay() }
                .filter { potd -> !potd.displayed }
                .flatMapSingle { potd ->
                    // A device picture has no server image: it is drawn from the device when shown.
                    if (potd.isLocal) Single.just(Result.success()) else
                    loadImage(potd.provider.guid.toString())
                            .toSingle()
                            .map { Controller.getInstance().utils.saveBitmap("PicOfTheDayBitmapCache_FILE_CACHE_KEY" + potd.computeImageUniqueHash(), it) }
                            .map { Result.success() }
                            .onErrorReturn { Result.retry() }
                }
    }

    private fun getBigThumbnailUrl(guid: String): String {
        return ServiceFactory.createImageUrlSource().getUrl(guid)
    }

    /**
     * An empty Maybe becomes an error through toSingle() in createWork, and so leads to a retry.
     */
    private fun loadImage(guid: String): Maybe<Bitmap> {
        return ServiceFactory.createImageLoader(applicationContext).load(
                getBigThumbnailUrl(guid), ImageLoadOptions.create())
    }

    private fun cancelScheduledWork(context: Context): Operation {
        return WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
    }

    companion object {

        /**
         * The same string is the log tag, the unique work name and the request tag, so
         * cancelScheduledWork only matches requests built by schedule.
         */
        private const val TAG = "PicOfTheDayWorker"

        @JvmStatic
        fun schedule(context: Context) {
            AppLogger.info(TAG) { "Scheduling work" }
            // KEEP leaves an existing request in place, so calling this again does not restart the
            // one-day initial delay. The first run comes about a day after the first call, then
            // daily.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    TAG, ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequestBuilder<PicOfTheDayWorker>(
                            1, TimeUnit.DAYS)
                            .setInitialDelay(1, TimeUnit.DAYS)
                            .addTag(TAG)
                            .build()
            )
        }
    }
}
