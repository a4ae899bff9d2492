/*
 * Decides whether the email invitation should be shown. The transformer maps each emitted email
 * list to true when the list is empty or any address is validating or not yet validated, and the
 * invitation source reports itself enabled.
 */
package app.email.invitation

import com.gallavio.profile.model.Email
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

class EmailValidation {

    companion object Validator {
        fun createValidationTransformer(customization: EmailValidationStatusSource): ObservableTransformer<List<Email>, Boolean> {
            return ValidationTransformer(customization)
        }

        /**
         * Returns false for an empty list; emails with any other status never count as pending.
         */
        fun hasEmailsPendingValidation(emails: List<Email>): Boolean {
            return emails.any {
                it.status == Email.Status.VALIDATING ||
                        it.status == Email.Status.NOT_YET_VALIDATED
            }
        }

        /**
         * Example: an empty list with invitations disabled gives false; one NOT_YET_VALIDATED
         * email with invitations enabled gives true.
         */
        private fun isInvitationNeeded(emails: List<Email>, customization: EmailValidationStatusSource): Boolean = (emails.isEmpty() || hasEmailsPendingValidation(emails)) && isInvitationEnabled(customization)

        private fun isInvitationEnabled(customization: EmailValidationStatusSource): Boolean = customization.isEnabled

        /**
         * Maps the email list to whether the invitation is needed: there are no emails
         * or at least one is waiting for validation, and the invitation is enabled.
         */
        private class ValidationTransformer(private val customization: EmailValidationStatusSource) : ObservableTransformer<List<Email>, Boolean> {

            override fun apply(upstream: Observable<List<Email>>): ObservableSource<Boolean> =
                    upstream.map { emails -> isInvitationNeeded(emails, customization) }
        }
    }
}
