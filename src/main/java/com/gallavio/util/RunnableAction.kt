/*
 * Adapts a no-argument Kotlin lambda to an RxJava Action.
 */
package com.gallavio.util

import io.reactivex.functions.Action

internal class RunnableAction(private val action: () -> Unit) : Action {
    override fun run() = action()
}
