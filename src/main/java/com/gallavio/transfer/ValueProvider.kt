/*
 * Exposes a single transfer item value of type T.
 */
package com.gallavio.transfer

interface ValueProvider<T> where T : TransferItem {

    val value: T
}
