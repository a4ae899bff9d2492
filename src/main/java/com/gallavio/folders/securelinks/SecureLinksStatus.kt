package com.gallavio.folders.securelinks

/**
 * Exposes both checks so callers can show the feature separately from enabling it.
 */
interface SecureLinksStatus {
    /**
     * Indicates if the secure links feature is available to the current user.
     */
    fun isAvailable(): Boolean

    /**
     * Indicates if the secure links feature is active for the current user, this method also checks that
     * the feature is available.
     */
    fun isActive() : Boolean
}
