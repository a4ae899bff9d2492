/*
 * Lists the Remote Config feature flags, pairing each constant with the backend string key that is
 * read to decide whether the feature is on.
 */
package com.gallavio.configuration

enum class RemoteConfigKey(val key: String) {
    UseOnboardingFeatureOrientedAndroid("use_onboarding_feature_oriented_android"),
    SignupPhoneAutofillEnabled("signup_phone_autofill_enabled"),
    SkipWelcomeScreen("skip_welcome_screen"),
    BackupModeSelectionEnabled("backup_mode_selection_enabled"),
    BackupModeSelectionCardEnabled("backup_mode_selection_card_enabled"),
    PuzzleAvailableInTheApp("puzzle_available_in_the_app");
}
