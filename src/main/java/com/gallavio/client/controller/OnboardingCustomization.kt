/*
 * Decides whether onboarding is feature oriented. It prefers the remote config flag and falls back
 * to the local customization when reading the flag throws.
 */
package com.gallavio.client.controller

import com.gallavio.client.customization.Customization
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.configuration.RemoteConfigProvider
import com.gallavio.util.AppLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics

class OnboardingCustomization(
    private val customization: Customization,
    private val remoteConfig: RemoteConfigProvider,
) {

    /**
     * Computed once on the first call and cached for this object's lifetime, so later remote
     * config changes are not seen. Any Throwable is reported and logged before the fallback value
     * is used.
     */
    private val useOnboardingFeatureOriented by lazy {
        try {
            remoteConfig.isEnabled(RemoteConfigKey.UseOnboardingFeatureOrientedAndroid.key)
        } catch (error: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(error)
            AppLogger.error("OnboardingCustomization", FailureMessageSupplier.instance, error)
            customization.useOnboardingFeatureOriented()
        }
    }

    fun isOnboardingFeatureOriented() = useOnboardingFeatureOriented
}
