/*
 * Wraps each email list from the repository in an EmailsUpdated event, for merging with view
 * intents.
 */
package app.email.invitation

import com.gallavio.profile.model.Email
import io.reactivex.functions.Function

internal object EmailsToUpdatedEventMapper : Function<List<Email>, EmailInvitationEvent.EmailsUpdated> {
    override fun apply(emails: List<Email>) = EmailInvitationEvent.EmailsUpdated(emails)
}
