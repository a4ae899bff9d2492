/*
 * Holds the lasting onboarding UI state; each field stays null until the first ShowData result is
 * reduced.
 */
package app.navigation

import app.navigation.OnboardingViewModel.Highlights

/**
 * Non-ephemeral UI state.
 * */

data class OnboardingViewState(
    val highlights: Highlights? = null,
    val signInPrimaryButton: SignInButton? = null,
    val signInSecondaryButton: SignInButton? = null
) {
    companion object
}
