/*
 * A function object that ignores its argument and returns a fixed RuntimeException without
 * throwing it.
 */
package com.gallavio.util

private object ThrowIfPredicate : (Any?) -> RuntimeException {
    override fun invoke(value: Any?): RuntimeException {
        return RuntimeException("Predicate condition violated.")
    }
}
