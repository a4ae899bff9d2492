/*
 * Closed set of user-facing email validation messages, each carrying one string.
 */
package app.emailvalidation

sealed class EmailValidationMessage {
    data class EmailUpdatedMessage(val message: String) : EmailValidationMessage()
    data class ErrorMessage(val message: String) : EmailValidationMessage()
    data class ValidationEmailSent(val message: String) : EmailValidationMessage()
}
