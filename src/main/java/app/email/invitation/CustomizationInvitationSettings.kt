/*
 * Adapts a Customization to EmailValidationStatusSource, reading the enabled flag and delay
 * minutes from it on every property access.
 */
package app.email.invitation

import com.gallavio.client.customization.Customization

class CustomizationInvitationSettings(private val customization: Customization) : EmailValidationStatusSource {

    override val isEnabled: Boolean
        get() = customization.isEmailInvitationEnabled()

    override val delayMinutes: Int
        get() = customization.getEmailInvitationDelayMinutes()
}
