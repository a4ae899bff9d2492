/*
 * Wraps PicOfTheDayRepository with the picture-of-the-day workflow. A fallback chain picks a
 * picture from storage, a remote source or a local generator, and generatePicOfTheDay stores the
 * pick. Export writes the cached bitmap as a JPEG into the app cache dir and turns it into a Uri.
 * The repository holds all shared state, and the Rx results are lazy, so nothing runs until
 * subscribed.
 */
package com.gallavio.client.controller.pictureoftheday

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.gallavio.picoftheday.FeatureUsageObserver
import com.gallavio.picoftheday.LocalPicOfTheDayGenerator
import com.gallavio.picoftheday.PicOfTheDay
import com.gallavio.picoftheday.PicOfTheDayBitmapLoader
import com.gallavio.picoftheday.PicOfTheDayRepository
import com.gallavio.picoftheday.RemotePicOfTheDaySource
import com.gallavio.util.MediaStore2
import com.gallavio.util.safeSubscribe
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.joda.time.DateTime

/**
 * This class manages the Pic of the Day. It tracks the currently available pic of the day and
 * keeps track of the last update time.
 */
class PicOfTheDayManager(
    private val repository: PicOfTheDayRepository,
    private val context: Context,
    private val cache: PicOfTheDayBitmapLoader,
    private val localGenerator: LocalPicOfTheDayGenerator,
    private val remoteGenerator: RemotePicOfTheDaySource
) {
    /**
     * Order matters: a fresh stored pic wins; otherwise the remote source is tried; if remote is
     * empty, the stored pic is reused even though it is stale; only when nothing is stored does
     * the local generator run. An error at any step is not caught here.
     */
    private fun loadPicOfTheDay(): Maybe<PicOfTheDay> {
        return getStoredPicOfTheDay()
            .filter { !it.isStale }
            .switchIfEmpty(generateRemotePicOfTheDay())
            .switchIfEmpty(getStoredPicOfTheDay())
            .switchIfEmpty(generateLocalPicOfTheDay())
            .subscribeOn(Schedulers.io())
    }

    private fun generateRemotePicOfTheDay(): Maybe<PicOfTheDay> {
        return remoteGenerator.getRemotePicOfTheDay()
    }

    private fun generateLocalPicOfTheDay(): Maybe<PicOfTheDay> {
        return localGenerator.getGeneratedPicOfTheDay()
    }

    /**
     * Whatever mergeAndStore returns is emitted; any upstream error becomes an empty completion,
     * so callers cannot tell a failure from having no picture.
     */
    fun generatePicOfTheDay(): Maybe<PicOfTheDay> {
        return loadPicOfTheDay()
            .map { repository.mergeAndStore(it) }
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
    }

    fun getStoredPicOfTheDay(): Maybe<PicOfTheDay> = repository.getStoredPicOfTheDay()

    fun deleteStoredPicOfTheDay(): Completable = repository.markStoredAsDisplayed()

    fun getStoredBitmap(): Maybe<Bitmap> {
        return repository.getStoredPicOfTheDay()
            .flatMap { cache.getBitmap(it) }
    }

    fun markStale(): Single<Boolean> = repository.markDiscarded(true)

    fun resetStale(): Single<Boolean> = repository.markDiscarded(false)

    fun getLastUpdateTime(): DateTime? = repository.getStoredDateTime()

    fun withOmhSource(picOfTheDay: PicOfTheDay): PicOfTheDay {
        return repository.mergeAndStore(
            picOfTheDay.copy(
                discarded = true, origin = "omh"
            )
        )
    }

    /**
     * Runs on subscription; a pic without a fileName gets img_<hash>.jpg, and an existing file of
     * the same name is overwritten.
     */
    private fun saveBitmapToFile(pic: PicOfTheDay, bitmap: Bitmap): Single<File> {
        return Single.fromCallable {
            val file = File(
                context.cacheDir,
                pic.fileName ?: "img_${pic.computeImageUniqueHash()}.jpg"
            )

            file.outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)
                it.flush()
            }
            file
        }
    }

    fun getPictureFile(pic: PicOfTheDay): Single<File> {
        // An empty bitmap Maybe makes flatMapSingle signal NoSuchElementException rather than
        // complete.
        return cache.getBitmap(pic).flatMapSingle { saveBitmapToFile(pic, it) }
    }

    fun exportPicOfTheDay(mediaUtils: MediaStore2): Single<Uri> {
        return getStoredPicOfTheDay()
            .flatMapSingle { getPictureFile(it) }
            .map { mediaUtils.toUri(it) }
            .doOnSuccess {
                // Fire-and-forget: once the Uri exists, the stored pic is marked displayed in the
                // background, and export does not wait for it.
                deleteStoredPicOfTheDay().safeSubscribe()
                FeatureUsageObserver.getInstance().emit(2)
            }
    }
}
