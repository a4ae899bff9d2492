/*
 * Exposes a stream of transfer markers of type V.
 */
package com.gallavio.transfer

import io.reactivex.Observable

interface ObservableProvider<V> where V : TransferMarker {

    val observable: Observable<V>
}
