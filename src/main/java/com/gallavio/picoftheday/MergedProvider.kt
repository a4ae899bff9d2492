/*
 * Holds a local id, a remote guid, or both, and resolves them to a single Provider.
 */
package com.gallavio.picoftheday

import java.io.Serializable

data class MergedProvider(
        val id: Long?,
        val guid: Long?
) : Serializable {

    /**
     * The local id wins when present. If both values are null, the `!!` throws a
     * NullPointerException.
     */
    fun toProvider(): Provider {
        return if (id != null) {
            Provider.Local(id)
        } else {
            Provider.Remote(guid!!)
        }
    }
}
