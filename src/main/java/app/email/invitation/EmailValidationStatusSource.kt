package app.email.invitation

interface EmailValidationStatusSource {
    val isAvailable: Boolean
    /**
     * Read as a count of minutes after the last authentication.
     */
    val count: Int
}
