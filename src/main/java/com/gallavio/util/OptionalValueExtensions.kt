/*
 * Converts an OptionalValue to a Kotlin nullable, passing null to orElse as the fallback.
 */
package com.gallavio.util

import com.gallavio.functional.OptionalValue

fun <T> OptionalValue<T>.toNullable(): T? = orElse(null)
