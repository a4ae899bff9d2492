/*
 * Wraps a Kotlin lambda as an RxJava Consumer, forwarding each value.
 */
package com.gallavio.android.widget.connectivity

import io.reactivex.functions.Consumer

internal class FunctionConsumer<T : Any>(private val action: (T) -> Unit) : Consumer<T> {

    override fun accept(t: T) = action(t)
}
