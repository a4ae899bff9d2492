/*
 * Declares the flag lookup, and its Factory returns a Firebase-backed provider whose async setup
 * has started but may not have finished.
 */
package com.gallavio.configuration

interface RemoteConfigProvider {
    fun isEnabled(key: String): Boolean

    companion object Factory {
        fun create(defaults: Map<String, Any>): RemoteConfigProvider {
            val provider = FirebaseRemoteConfigStore()
            provider.initialize(defaults)
            return provider
        }
    }
}
