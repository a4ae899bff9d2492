package app.email.invitation

/**
 * Exposes whether a validation status is available and a count of items.
 */
interface EmailValidationStatusSource {

    val isAvailable: Boolean

    val count: Int

}
