/*
 * Defines the label and destination contract for the two onboarding sign-in buttons.
 */
package app.navigation

interface SignInOptionsHandler {
    fun primaryScreen(): NavAction
    fun primaryButton(): SignInButton
    fun secondaryScreen(): NavAction
    fun secondaryButton(): SignInButton
}
