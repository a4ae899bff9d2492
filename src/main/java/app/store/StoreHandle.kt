/*
 * Wraps a Store and exposes only put, which forwards to it.
 */
package app.store

import java.io.Serializable

class StoreHandle(val store: Store) {
    fun <T : Serializable> put(key: String, value: T) {
        store.put(key, value)
    }
}
