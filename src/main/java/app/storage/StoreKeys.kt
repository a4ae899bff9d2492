/*
 * Returns the same fixed array of two store key names.
 */
package app.storage

object StoreKeys {
    private val keys = arrayOf("is_logged", "sync_date")

    fun getKeys(): Array<String> {
        return keys
    }
}
