package com.gallavio.manualbackup

/**
 * Callback of async operation for loading items
 */
interface MediaStoreItemCallback {
    /**
     * Notifies that a bucket content has been successfully loaded.
     *
     * @param items The [List] of loaded items
     */
    fun onItemsLoaded(items: List<MediaStoreItem>)
}
