package com.gallavio.manualbackup

import android.net.Uri

/**
 * Models one of the media store bucket in which items are stored.
 * The [count] of an instance can be updated.
 *
 * Buckets with same [id] will be considered equivalent.
 */
data class MediaStoreBucket(
    val id: Long,
    val name: String,
    var count: Int = 0,
    val coverUri: Uri? = null
) {
    /**
     * Only id decides equality, so buckets differing in name, count or coverUri still compare
     * equal and collide in sets.
     */
    override fun equals(other: Any?) =
        (other as? MediaStoreBucket)?.id == id

    /**
     * Hashing only id keeps hashCode consistent with the id-only equality.
     */
    override fun hashCode() =
        id.hashCode()
}
