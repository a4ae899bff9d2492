/*
 * Pairs an item with its lifecycle type; the bus sets progress only on PROGRESS events.
 */
package com.gallavio.transfer

import com.gallavio.util.Progress

data class TransferEvent<out T : TransferItem>(val eventType: Type, val itemInfo: T, val progress: Progress?) {
    enum class Type {
        START, PROGRESS, VALIDATING, END
    }
}
