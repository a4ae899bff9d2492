/*
 * Broadcasts transfer lifecycle events through one BehaviorSubject. Each notify call pushes a
 * START, PROGRESS, VALIDATING or END event to every current subscriber, and the subject replays
 * the latest event to anyone who subscribes later.
 */
package com.gallavio.transfer

import com.gallavio.util.Progress
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class BehaviorTransferEventBus<T : TransferItem> : TransferEventBus<T> {

    /**
     * Holds only the most recent event. getLastEvent returns null until the first notify call.
     */
    private val subject = BehaviorSubject.create<TransferEvent<T>>()

    override fun getLastEvent(): TransferEvent<T>? {
        return subject.value
    }

    override fun getEvents(): Observable<TransferEvent<T>> {
        return subject
    }

    override fun getEventsFor(itemInfo: T): Observable<TransferEvent<T>> {
        // Matching uses equals on the item, so per-item filtering depends on how each TransferItem
        // implementation defines equality.
        return getEvents().filter { it.itemInfo == itemInfo }
    }

    override fun notifyEnd(itemInfo: T) {
        subject.onNext(
            TransferEvent(
                TransferEvent.Type.END,
                itemInfo,
                progress = null
            )
        )
    }

    override fun notifyProgress(itemInfo: T, progress: Progress) {
        subject.onNext(
            TransferEvent(
                TransferEvent.Type.PROGRESS,
                itemInfo,
                progress
            )
        )
    }

    override fun notifyValidating(itemInfo: T) {
        subject.onNext(
            TransferEvent(
                TransferEvent.Type.VALIDATING,
                itemInfo,
                progress = null
            )
        )
    }

    override fun notifyStart(itemInfo: T) {
        subject.onNext(
            TransferEvent(
                TransferEvent.Type.START,
                itemInfo,
                progress = null
            )
        )
    }
}
