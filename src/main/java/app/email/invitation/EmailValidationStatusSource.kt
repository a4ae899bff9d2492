package app.email.invitation

/**
 * Exposes whether the email invitation is enabled and how long it waits after the last
 * authentication.
 */
interface EmailValidationStatusSource {

    val isEnabled: Boolean

    /**
     * Minutes to wait after the last authentication.
     */
    val delayMinutes: Int

}
