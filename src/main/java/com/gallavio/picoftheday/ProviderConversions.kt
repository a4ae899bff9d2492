/*
 * Converts a provider into the two-slot MergedProvider form, filling only the matching slot, and
 * maps a remote media item into a PicOfTheDay.
 */
package com.gallavio.picoftheday

import com.gallavio.media.model.Item
import org.joda.time.DateTime

fun Provider.toMerged(): MergedProvider
= when (this) {
    is Provider.Local -> MergedProvider(id, null)
    is Provider.Remote -> MergedProvider(null, guid)
}

fun Item.toPicOfTheDay() = PicOfTheDay(
    name,
    Provider.Remote(guid).toMerged(),
    null,
    System.currentTimeMillis(),
    DateTime(creationdate).toInstant().millis,
    origin = origin.name
)
