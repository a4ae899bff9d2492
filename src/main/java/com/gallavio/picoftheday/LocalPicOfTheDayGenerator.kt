/*
 * Builds a pic of the day from a locally stored image. The source's Maybe is mapped into a
 * PicOfTheDay with a derived file name and a local provider, and success is logged at debug level.
 * Any error is swallowed, so callers see only a picture or an empty result. The mapper and logger
 * are stateless singleton objects shared by every call.
 */
package com.gallavio.picoftheday

import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtils
import io.reactivex.Maybe
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

private const val LOG_TAG = "PicOfTheDayGenerators"

class LocalPicOfTheDayGenerator(private val localContentGenerator: LocalImageSource){

    /**
     * onErrorComplete comes last, so a failure in the source, the mapper or the logger ends as
     * completion rather than as an error.
     */
    fun getGeneratedPicOfTheDay(): Maybe<PicOfTheDay>
    = localContentGenerator.getImages()
        .map(LocalImageToPicOfTheDay)
        .doOnSuccess(LocalGeneratedLogger)
        .onErrorComplete()

    private object LocalImageToPicOfTheDay : Function<PicOfTheDayBitmapLoader.ContentProviderImage, PicOfTheDay> {
        override fun apply(
            t: PicOfTheDayBitmapLoader.ContentProviderImage
        ): PicOfTheDay {
            val name = StringUtils.removeExtension(t.name)
            val extension = StringUtils.getFileExtension(t.name)
            // base name + "_1", followed by the original extension if there is one
            val fileName = StringBuilder(name).apply {
                append("_1")
                if (!extension.isNullOrEmpty()) {
                    append('.')
                    append(extension)
                }
            }.toString()
            // Local pictures always carry the POTDEffect name, where remote conversion passes
            // null. The creation time is now, and the image's dateTaken is passed alongside it.
            return PicOfTheDay(
                fileName,
                Provider.Local(t.id).toMerged(),
                POTDEffect.THE_ONLY_FILTER_WE_LIKE.name,
                System.currentTimeMillis(),
                t.dateTaken
            )
        }
    }

    private object LocalGeneratedLogger : Consumer<PicOfTheDay> {
        /**
         * The emitted picture is ignored; only a fixed message is logged.
         */
        override fun accept(t: PicOfTheDay?) {
            AppLogger.debug(LOG_TAG, LocalGeneratedLogMessage)
        }

        private object LocalGeneratedLogMessage : ValueSupplier<String> {
            override fun get() = "Local POTD generated"
        }
    }
}
