/*
 * Reads the autofill flag once for each instance and falls back to the local customization value
 * when the remote read fails.
 */
package com.gallavio.client.controller

import com.gallavio.client.customization.Customization
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.configuration.RemoteConfigProvider
import com.gallavio.util.AppLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Tells whether the phone number should be auto-filled in the signup phone field.
 *
 * Feature-flagged via [RemoteConfigKey.SignupPhoneAutofillEnabled], with a customization fallback.
 */
class SignupPhoneAutofillCustomization(
    private val customization: Customization,
    private val remoteConfig: RemoteConfigProvider
) {

    /**
     * The lazy delegate runs this block only on first access and then keeps the result. A fallback
     * value chosen after a failed remote read is therefore kept too, and the remote read is not
     * tried again for this instance.
     */
    val isSignupPhoneAutofillEnabled: Boolean by lazy {
        try {
            remoteConfig.isEnabled(RemoteConfigKey.SignupPhoneAutofillEnabled.key)
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
            AppLogger.error(TAG, { "Failed to read remote configuration" }, e)
            customization.isSignupPhoneAutofillEnabled()
        }
    }

    private companion object {
        private const val TAG = "SignupPhoneAutofillCustomization"
    }

}
