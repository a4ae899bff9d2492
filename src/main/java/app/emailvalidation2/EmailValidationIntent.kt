/*
 * Defines the inputs the email-validation screen can send: a refresh, updated email lists, saving
 * an address, and sending a validation email.
 */
package app.emailvalidation2

import com.gallavio.profile.model.Email

sealed class EmailValidationIntent {
    object RefreshView : EmailValidationIntent()
    data class EmailsUpdated(val emails: List<Email>) : EmailValidationIntent()
    data class SaveEmail(val email: String) : EmailValidationIntent()
    object SendValidationEmail : EmailValidationIntent()
}
