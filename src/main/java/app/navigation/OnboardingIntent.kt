/*
 * Lists the three user intents the onboarding view model accepts.
 */
package app.navigation

sealed class OnboardingIntent {
    object Initialize : OnboardingIntent()
    object SignInPrimaryButtonPressed : OnboardingIntent()
    object SignInSecondaryButtonPressed : OnboardingIntent()
}
