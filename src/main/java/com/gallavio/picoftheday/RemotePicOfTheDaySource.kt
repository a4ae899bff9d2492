/*
 * Fetches the remote pic of the day. A non-empty repository list is reduced to its first item,
 * converted with toPicOfTheDay and logged at debug level. An empty list gives an empty result.
 * Errors are turned into completion, so callers never receive an error from this source.
 */
package com.gallavio.picoftheday

import com.gallavio.media.model.Item
import com.gallavio.media.sapi.MediaRepository
import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger
import io.reactivex.Maybe
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

private const val LOG_TAG = "PicOfTheDayGenerators"

class RemotePicOfTheDaySource(private val mediaClient: MediaRepository) {

    private object RemoteNonEmptyFilter : Predicate<List<Item>> {
        override fun test(t: List<Item>): Boolean {
            return !t.isEmpty()
        }
    }

    private object RemoteFirstItemMapper : Function<List<Item>, Item> {
        override fun apply(t: List<Item>): Item {
            return t.first()
        }
    }

    private object ItemToPicOfTheDayMapper : Function<Item, PicOfTheDay> {
        override fun apply(t: Item): PicOfTheDay = t.toPicOfTheDay()
    }

    private object RemoteGeneratedLogger : Consumer<PicOfTheDay> {
        override fun accept(t: PicOfTheDay?) {
            AppLogger.debug(LOG_TAG, RemoteGeneratedLogMessage)
        }

        private object RemoteGeneratedLogMessage : ValueSupplier<String> {
            override fun get() = "Remote POTD generated"
        }
    }

    /**
     * onErrorComplete comes last, so a failed conversion is also reported as empty, for example a
     * creation date that DateTime cannot parse.
     */
    fun getRemotePicOfTheDay(): Maybe<PicOfTheDay>
            = mediaClient
            .getPicOfTheDay()
            .filter(RemoteNonEmptyFilter)
            .map(RemoteFirstItemMapper)
            .map(ItemToPicOfTheDayMapper)
            .doOnSuccess(RemoteGeneratedLogger)
            .onErrorComplete()
}
