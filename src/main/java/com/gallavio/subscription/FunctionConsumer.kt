/*
 * Adapts a Kotlin function to an RxJava Consumer, discarding the function's result.
 */
package com.gallavio.subscription

import io.reactivex.functions.Consumer

private class FunctionConsumer(private val function: (value: Any) -> Any) : Consumer<Any> {
    override fun accept(value: Any) {
        function.invoke(value)
    }
}
