/*
 * Turns the media repository's imported pic-of-the-day list into at most one item: an empty list
 * gives an empty result, and otherwise the first element is emitted.
 */
package com.gallavio.picoftheday

import com.gallavio.media.model.Item
import com.gallavio.media.sapi.MediaRepository
import io.reactivex.Maybe
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

class ImportedPicOfTheDaySource(private val mediaClient: MediaRepository) {

    private object ImportedNonEmptyFilter : Predicate<List<Item>> {
        override fun test(t: List<Item>): Boolean {
            return !t.isEmpty()
        }
    }

    private object ImportedFirstItemMapper : Function<List<Item>, Item> {
        override fun apply(t: List<Item>): Item {
            return t.first()
        }
    }

    /**
     * The filter comes before the map, so first() never sees an empty list; errors from the
     * repository pass through unchanged.
     */
    fun getImportedItem(): Maybe<Item> {
        return mediaClient
            .importPicOfTheDay()
            .filter(ImportedNonEmptyFilter)
            .map(ImportedFirstItemMapper)
    }
}
