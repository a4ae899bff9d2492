package app.state

/**
 * Exposes whether the storage (hasStoragePermission) and the contacts permission groups are granted.
 */
interface StateFlags {
    fun hasStoragePermission(): Boolean
    fun hasContactsPermission(): Boolean
}
