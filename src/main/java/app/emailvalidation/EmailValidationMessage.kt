package app.emailvalidation

/**
 * Messages for the user, each holding already-resolved text.
 */
sealed class EmailValidationMessage {
    data class EmailUpdated(val message: String) : EmailValidationMessage()
    data class Error(val message: String) : EmailValidationMessage()
    data class ValidationEmailSent(val message: String) : EmailValidationMessage()
}
