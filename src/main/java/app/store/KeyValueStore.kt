/*
 * Contract for storing raw string values by key, read with a caller-supplied default.
 */
package app.store

interface KeyValueStore {
    fun putRawValue(key: String, value: String)
    fun getRawValue(key: String, defaultValue: String): String
}
