/*
 * Converts a transfer item into its info asynchronously, emitted as an Observable.
 */
package com.gallavio.transfer

import io.reactivex.Observable

interface ItemMapper<T : TransferItem, R : ItemInfo> {
    fun map(item: T): Observable<R>
}
