/*
 * Wraps a one-argument Kotlin lambda as an RxJava Consumer that forwards each value.
 */
package com.gallavio.util

import io.reactivex.functions.Consumer

internal class ConsumerAdapter<T>(private val handler: (T) -> Unit): Consumer<T> {
    override fun accept(t: T) = handler(t)
}
