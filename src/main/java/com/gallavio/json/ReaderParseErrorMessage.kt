/*
 * Supplies the log text for a failed Reader parse; it embeds the Reader's toString(), not its
 * content.
 */
package com.gallavio.json

import com.gallavio.functional.ValueSupplier
import java.io.Reader

internal class ReaderParseErrorMessage(private val json: Reader?) : ValueSupplier<String> {
    override fun get(): String {
        return "Error parsing this json: $json"
    }
}
