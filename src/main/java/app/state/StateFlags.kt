package app.state

/**
 * Exposes whether the storage (isEnabled) and the contacts permission groups are granted.
 */
interface StateFlags {
    fun isEnabled(): Boolean
    fun hasContactsPermission(): Boolean
}
