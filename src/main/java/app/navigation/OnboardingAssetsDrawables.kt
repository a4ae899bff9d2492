/*
 * Holds the four drawable resource ids shown on the onboarding slides.
 */
package app.navigation

data class OnboardingAssetsDrawables(
    val introResId: Int,
    val flashbackResId: Int,
    val searchResId: Int,
    val potdResId: Int
)
