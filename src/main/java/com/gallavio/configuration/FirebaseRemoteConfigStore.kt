/*
 * Wraps Firebase Remote Config for feature flags. initialize runs three async steps in a chain:
 * apply settings, then install the given defaults, then fetch and activate remote values. Each
 * step starts only from the previous step's success listener, so a failure is logged and the later
 * steps never run. isEnabled reads booleans from the same shared Remote Config instance at any
 * time, so callers may see default values until activation has finished.
 */
package com.gallavio.configuration

import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

internal class FirebaseRemoteConfigStore : RemoteConfigProvider {
    // Set once the remote values have been fetched and activated
    private var fetchedAndActivated = false
    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    fun initialize(defaults: Map<String, Any>) {
        // The builder is used with no overrides, so the settings carry the library's default
        // values.
        val configSettings: FirebaseRemoteConfigSettings =
                FirebaseRemoteConfigSettings.Builder()
                        .build()

        remoteConfig
                .setConfigSettingsAsync(configSettings)
                .addOnSuccessListener { AppLogger.info(TAG, SetSuccessMessage()) }
                .addOnFailureListener { exception -> AppLogger.error(TAG, SetErrorMessage(), exception) }
                .addOnSuccessListener {
                    remoteConfig
                            .setDefaultsAsync(defaults)
                            .addOnSuccessListener { AppLogger.info(TAG, DefaultsSuccessMessage()) }
                            .addOnFailureListener { exception ->
                                AppLogger.error(TAG, DefaultsErrorMessage(), exception)
                            }
                            .addOnSuccessListener {
                                remoteConfig
                                        .fetchAndActivate()
                                        .addOnSuccessListener { activated ->
                                            fetchedAndActivated = true
                                            AppLogger.info(TAG, FetchSuccessMessage())
                                        }
                                        .addOnFailureListener(FetchFailureListener())
                            }
                }
    }

    override fun isEnabled(key: String): Boolean {
        // Returns the activated remote value, otherwise the default from the initialize map,
        // otherwise false for an unknown key.
        return remoteConfig.getBoolean(key)
    }

    private class SetSuccessMessage : ValueSupplier<String> {
        override fun get(): String = "RemoteConfig has been successfully set"
    }

    private class SetErrorMessage : ValueSupplier<String> {
        override fun get(): String = "Error setting RemoteConfig"
    }

    private class DefaultsSuccessMessage : ValueSupplier<String> {
        override fun get(): String = "RemoteConfig defaults has been successfully set"
    }

    private class DefaultsErrorMessage : ValueSupplier<String> {
        override fun get(): String = "Error setting RemoteConfig defaults "
    }

    private class FetchSuccessMessage : ValueSupplier<String> {
        override fun get(): String = "RemoteConfig has been successfully fetched and activated"
    }

    private class FetchErrorMessage : ValueSupplier<String> {
        override fun get(): String = "Error fetching and/or activating RemoteConfig"
    }

    /**
     * Used as a named listener for the fetch step, so fetch failures are logged under the same tag
     * as the other steps.
     */
    private class FetchFailureListener : OnFailureListener {
        override fun onFailure(exception: Exception) {
            AppLogger.error(TAG, FetchErrorMessage(), exception)
        }
    }

    companion object {
        private const val TAG = "FirebaseRemoteConfiguration"
    }
}
