/*
 * Immutable picture-of-the-day record that tracks its source, its optional filter, its timestamps
 * and its display state. It can tell whether it has gone stale and can build a key for its
 * rendered image.
 */
package com.gallavio.picoftheday

import java.io.Serializable
import java.util.concurrent.TimeUnit

data class PicOfTheDay(
        val fileName: String?,
        val provider: MergedProvider,
        val filterName: String?,
        val creationDate: Long,
        val dateTaken: Long,
        val displayed: Boolean = false,
        val discarded: Boolean = false,
        val origin: String? = null
): Serializable {

    val isLocal: Boolean
        get() = provider.id != null

    val LOCAL_POTD_DURATION = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS)

    /**
     * Remote pictures are always stale. A local one becomes stale once a day has passed, for
     * example with creationDate 1000 it is stale from 86,401,001 ms on.
     */
    val isStale: Boolean get() = !isLocal || System.currentTimeMillis() > creationDate + LOCAL_POTD_DURATION

    /**
     * Nulls hash to 0, so a local id 5 with no guid and no filter yields "0_5_0".
     */
    fun computeImageUniqueHash(): String {
        return "${provider.guid.hashCode()}_${provider.id.hashCode()}_${filterName.hashCode()}"
    }

    val isNew: Boolean get() = !displayed

}
