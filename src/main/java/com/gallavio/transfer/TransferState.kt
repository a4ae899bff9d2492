/*
 * Snapshot of a transfer for display, with optional item info, progress and count. The factory
 * builds idle and pending states that set only the status.
 */
package com.gallavio.transfer

import com.gallavio.util.Progress

data class TransferState<out T : ItemInfo>(
    val status: TransferStatus,
    val itemInfo: T? = null,
    val progress: Progress? = null,
    val itemsCount: Int? = null,
) {

    companion object Factory {
        fun <T : ItemInfo> idle() = TransferState<T>(status = TransferStatus.Idle)

        fun <T : ItemInfo> pending() = TransferState<T>(status = TransferStatus.Pending)
    }
}
