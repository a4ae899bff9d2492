/*
 * Untyped contract that turns any item into an Observable of any result.
 */
package com.gallavio.transfer

import io.reactivex.Observable

/**
 * Requests item.
 */
interface ItemRequester {

    fun request(item: Any): Observable<Any>
}
