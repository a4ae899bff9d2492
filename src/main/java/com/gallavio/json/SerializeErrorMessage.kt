/*
 * Supplies the fixed log text used when serializing an object fails.
 */
package com.gallavio.json

import com.gallavio.functional.ValueSupplier

internal object SerializeErrorMessage : ValueSupplier<String> {
    override fun get(): String {
        return "Error converting an object to json"
    }
}
