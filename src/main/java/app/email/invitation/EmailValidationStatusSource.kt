package app.email.invitation

/**
 * Exposes whether a validation status is available and a count of items.
 */
interface EmailValidationStatusSource {

    val isAvailable: Boolean

    /**
     * Read as a count of minutes after the last authentication.
     */
    val count: Int

}
