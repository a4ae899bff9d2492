/*
 * Describes the invitation's user events as a closed set: idle, an updated email list, saving an
 * address, and dismissal.
 */
package app.email.invitation

import com.gallavio.profile.model.Email

sealed class EmailInvitationEvent {

    object Idle : EmailInvitationEvent()

    data class EmailsUpdated(val emails: List<Email>) : EmailInvitationEvent()

    data class SaveEmail(val email: String) : EmailInvitationEvent()

    object Dismiss : EmailInvitationEvent()
}
