/*
 * Supplies the log text for a failed string parse, embedding the whole input.
 */
package com.gallavio.json

import com.gallavio.functional.ValueSupplier

internal class ParseErrorMessage(private val json: String?) : ValueSupplier<String> {
    override fun get(): String {
        return "Error parsing this json: $json"
    }
}
