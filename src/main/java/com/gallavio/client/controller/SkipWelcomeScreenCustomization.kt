package com.gallavio.client.controller

import com.gallavio.client.customization.Customization
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.configuration.RemoteConfigProvider
import com.gallavio.util.AppLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Tells whether the welcome screen should be skipped.
 *
 * The value is read once from [RemoteConfigKey.SkipWelcomeScreen]; when the remote
 * configuration cannot be read, the local customization value is used instead.
 */
class SkipWelcomeScreenCustomization(
    private val customization: Customization,
    private val remoteConfig: RemoteConfigProvider
) {

    /**
     * Evaluated lazily once per instance; the result, including a fallback value after a read
     * failure, is reused for the object's lifetime.
     */
    val isSkipWelcomeScreenEnabled: Boolean by lazy {
        try {
            remoteConfig.isEnabled(RemoteConfigKey.SkipWelcomeScreen.key)
        } catch (e: Throwable) {
            // Catches Throwable, so errors as well as exceptions fall back to the customization
            // value after being recorded.
            FirebaseCrashlytics.getInstance().recordException(e)
            AppLogger.error(TAG, { "Failed to read remote configuration" }, e)
            customization.isSkipWelcomeScreenEnabled()
        }
    }

    private companion object {
        private const val TAG = "SkipWelcomeScreenCustomization"
    }

}
