/*
 * Supplies one fixed log message through a single shared instance that only the companion creates.
 */
package com.gallavio.client.controller

import com.gallavio.functional.ValueSupplier

internal class FailureMessageSupplier private constructor() : ValueSupplier<String> {
    override fun get() = "Failed to read remote configuration"

    companion object {
        val instance = FailureMessageSupplier()
    }
}
