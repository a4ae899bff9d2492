/*
 * Holds a sign-in button's label text and whether it is shown.
 */
package app.navigation

data class SignInButton(
    val label: String,
    val visible: Boolean,
)
