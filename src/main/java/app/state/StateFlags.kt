package app.state

/**
 * Exposes whether something is enabled and whether it is visible.
 */
interface StateFlags {
    fun isEnabled(): Boolean
    fun isVisible(): Boolean
}
