package com.gallavio.storage

import com.gallavio.client.source.StorageRecord
import io.reactivex.Completable
import java.io.IOException

/**
 * Updates table storage using device storage information.
 */
interface LocalItemUpdater {

    /**
     * Fill given tuple with device info if a twin is detected.
     *
     * @param tuple
     * @return completable
     */
    fun fillFromDeviceTwin(tuple: StorageRecord): Completable

    /**
     * Fetch all items from table storage and update corresponding
     * tuples in table by detecting twins on device storage.
     *
     * @return completable
     */
    @Throws(IOException::class)
    fun updateAll(): Completable

    /**
     * Empty companion that lets extension functions be declared on the interface type.
     */
    companion object Holder
}
