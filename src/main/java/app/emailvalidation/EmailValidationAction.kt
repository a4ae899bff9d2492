/*
 * Closed set of inputs the email validation flow accepts: two carry data, two carry none.
 */
package app.emailvalidation

import com.gallavio.profile.model.Email

sealed class EmailValidationAction {
    object SendValidationEmail : EmailValidationAction()
    data class EmailsUpdated(val emails: List<Email>) : EmailValidationAction()
    data class SaveEmail(val email: String) : EmailValidationAction()
    object RefreshView : EmailValidationAction()
}
