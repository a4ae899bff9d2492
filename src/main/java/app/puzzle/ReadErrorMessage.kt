/*
 * Supplies the log message used when the puzzle remote-config flag can't be read.
 */
package app.puzzle

import com.gallavio.functional.ValueSupplier

object ReadErrorMessage : ValueSupplier<String> {
    override fun get(): String {
        return "Failed to read remote configuration for puzzle available in the app"
    }
}
