/*
 * Persists the play/pause control status in a key-value Store under one fixed key and defaults to
 * Playing when nothing is stored. It exposes the status both as a one-off read and as an
 * Observable of changes. A single process-wide instance is created lazily through double-checked
 * locking in obtain.
 */
package com.gallavio.transfer

import app.store.Store
import io.reactivex.Observable

class TransferControlRepository private constructor(private val store: Store) {

    fun getControlStatus(): TransferControlStatus {
        return store.get(KEY, TransferControlStatus::class.java, TransferControlStatus.Playing)
    }

    fun setControlStatus(newStatus: TransferControlStatus) {
        return store.put(KEY, newStatus)
    }

    fun observeControlStatus(): Observable<TransferControlStatus> {
        return store.observe(KEY, TransferControlStatus::class.java, TransferControlStatus.Playing)
    }

    companion object {

        @Volatile
        private var _instance: TransferControlRepository? = null
        private val instance: TransferControlRepository? get() = _instance
        private fun setInstance(repository: TransferControlRepository?) { _instance = repository }

        fun obtain(store: Store): TransferControlRepository {
            // Once an instance exists, later calls ignore their store argument, so the first store
            // passed in wins.
            return instance ?: obtainSynchronized(store)
        }

        @Synchronized
        private fun obtainSynchronized(store: Store): TransferControlRepository {
            return instance ?: TransferControlRepository(store).also { setInstance(it) }
        }

        private const val KEY = "upload_transfer_control_status_key"
    }
}
