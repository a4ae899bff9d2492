package com.gallavio.manualbackup

/**
 * Models a generic item that can be backed up to the cloud.
 */
interface BackupItem {
    /**
     * Two items are the same when their hashes are equal, so a CloudItem and a MediaStoreItem with
     * equal hashes match each other.
     */
    val hash: ItemHash

    /**
     * Return true for items that should be considered the same one
     */
    fun isSameItem(item: BackupItem): Boolean

    /**
     * HashMatcher for [BackupItem]s.
     * Convenience helper to implement same logic in different type of items
     */
    object HashMatcher {
        /**
         * Return true for items that should be considered the same one
         */
        fun isSameItem(first: BackupItem, item: BackupItem) =
            item.hash == first.hash
    }
}
