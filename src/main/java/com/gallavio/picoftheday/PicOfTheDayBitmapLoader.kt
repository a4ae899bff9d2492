/*
 * Provides a pic-of-the-day bitmap through a cache keyed by the picture's unique image hash. A
 * cached bitmap is returned when present. Otherwise the generator renders one, which is saved
 * under the same key and then returned. The lookup runs inside an Rx map, so nothing happens until
 * the result is subscribed.
 */
package com.gallavio.picoftheday

import android.graphics.Bitmap
import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger
import com.gallavio.util.BitmapCache
import io.reactivex.Maybe
import io.reactivex.Single

class PicOfTheDayBitmapLoader(private val cache: BitmapCache, private val bitmapGenerator: PicOfTheDayBitmapGenerator) {

    data class ContentProviderImage(val id: Long, val name: String, val dateTaken: Long)

    private fun loadBitmap(picOfTheDay: PicOfTheDay): Single<Bitmap> = Single
        .just(
            picOfTheDay
        )
        .map { potd ->
            val fileName = picOfTheDay.computeImageUniqueHash()
            // Two pictures with equal hashes map to the same key, so the hash alone decides
            // whether a bitmap is reused.
            val cacheKey = FILE_CACHE_KEY + fileName

            var bitmap = cache.loadBitmap(cacheKey)

            if(bitmap != null) {
                AppLogger.debug(LOG_TAG, CacheHitLogMessage)
            } else {
                bitmap = bitmapGenerator.generateBitmap(potd)
                cache.saveBitmap(cacheKey, bitmap)
            }
            bitmap
        }

    /**
     * Lifts the Single into a Maybe; a failure in lookup or generation surfaces as an error, not
     * as an empty result.
     */
    fun getBitmap(picOfTheDay: PicOfTheDay): Maybe<Bitmap> = Maybe
        .just(picOfTheDay)
        .flatMap { loadBitmap(it).toMaybe() }

    companion object BitmapLoaderCompanion {
        private const val LOG_TAG = "PicOfTheDayBitmapCache"
        private const val FILE_CACHE_KEY = "PicOfTheDayBitmapCache_FILE_CACHE_KEY"
    }

    private object CacheHitLogMessage : ValueSupplier<String> {
        override fun get(): String {
            return "Returning cached pic of the day bitmap"
        }
    }
}
