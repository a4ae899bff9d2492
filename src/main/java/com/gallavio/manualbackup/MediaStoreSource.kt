package com.gallavio.manualbackup

/**
 * Source of information for retrieving media store buckets and contents
 */
interface MediaStoreSource {
    /**
     * Returns a [List] of all the available [MediaStoreBucket]s.
     */
    fun getBuckets(): List<MediaStoreBucket>

    /**
     * Returns a [List] of all the available [MediaStoreItem]s from the provided [bucket].
     *
     * @param bucket The bucket from which retrieve [MediaStoreItem]s
     */
    fun listItems(bucket: MediaStoreBucket): List<MediaStoreItem>
}
