package com.gallavio.manualbackup

import android.net.Uri

/**
 * Models an item that can be backed up to the cloud
 */
class MediaStoreItem(
    val baseUri: Uri,
    val mediaId: Long,
    val date: Long,
    val duration: Long? = null,
    val bucketId: Long,
    val bucketName: String?,
    val path: String,
    override val hash: ItemHash
): BackupItem {
    override fun isSameItem(item: BackupItem): Boolean {
        // Two items are considered the same if their hashes match
        return BackupItem.HashMatcher.isSameItem(this, item)
    }

    /**
     * A MediaStoreItem equals a CloudItem with the same hash, so mixed sets deduplicate across
     * sources.
     */
    override fun equals(other: Any?) =
        (other as? BackupItem)?.isSameItem(this) ?: false

    /**
     * Hashing the ItemHash alone matches CloudItem, letting mixed items meet in one hash set.
     */
    override fun hashCode() =
        hash.hashCode()

    /**
     * Computed once on first access by appending mediaId to baseUri, for example baseUri plus 42
     * gives ".../42".
     */
    val uri: Uri by lazy { Uri.withAppendedPath(baseUri, mediaId.toString()) }

    override fun toString() =
        "MediaStoreItem(baseUri=$baseUri, id=$mediaId, date=$date, duration=$duration, " +
            "bucketId=$bucketId, bucketName=$bucketName, path=$path, hash=$hash)"
}
