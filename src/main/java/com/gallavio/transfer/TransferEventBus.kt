/*
 * Contract for publishing and observing transfer events. Its companion lazily creates one shared
 * BehaviorTransferEventBus through double-checked locking.
 */
package com.gallavio.transfer

import com.gallavio.util.Progress
import io.reactivex.Observable

interface TransferEventBus<T : TransferItem> {

    fun getLastEvent(): TransferEvent<T>?

    fun getEvents(): Observable<TransferEvent<T>>

    fun getEventsFor(itemInfo: T): Observable<TransferEvent<T>>

    fun notifyEnd(itemInfo: T)

    fun notifyProgress(itemInfo: T, progress: Progress)

    fun notifyValidating(itemInfo: T)

    fun notifyStart(itemInfo: T)

    companion object {

        @Volatile
        private var _instance: TransferEventBus<TransferItem>? = null

        private val instance: TransferEventBus<*>?
            get() = _instance

        fun <T: TransferItem> getBus(): TransferEventBus<T> {
            // Calls with a different T return the same bus through an unchecked cast, so every
            // item type shares one event stream.
            return (instance ?: getBusSynchronized<T>()) as TransferEventBus<T>
        }

        @Synchronized
        private fun <T: TransferItem> getBusSynchronized(): TransferEventBus<T> {
            return (instance ?: BehaviorTransferEventBus<T>()
                .also { _instance = it as TransferEventBus<TransferItem> }) as TransferEventBus<T>
        }
    }
}
