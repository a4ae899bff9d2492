/*
 * Finds the first email still awaiting validation (VALIDATING or NOT_YET_VALIDATED), or null when
 * none is pending or the list is empty.
 */
package app.email.invitation

import com.gallavio.profile.model.Email

object PendingEmailFinder{

    fun findPendingEmail(emails:List<Email>) = findPendingEmailOrNull(emails)

    private fun findPendingEmailOrNull(emails: List<Email>) =
        emails.firstOrNull {
            it.status == Email.Status.VALIDATING
                    || it.status == Email.Status.NOT_YET_VALIDATED
        }
}
