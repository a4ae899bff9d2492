/*
 * Decides, from the customization's auth type and OAuth login screen type, what label and flag
 * each of the two onboarding sign-in buttons gets and where pressing each one leads. Auth type 0
 * takes a basic path: the primary button leads to terms of service with sign-up and the secondary
 * to the login screen. Any other value takes an OAuth path, split further by whether the screen
 * type is MOBILECONNECT. No state is kept; each method re-reads the customization on every call,
 * so buttons and destinations follow its current values.
 */
package app.navigation

import android.content.Intent
import android.net.Uri
import app.messages.MessageResolver
import com.gallavio.client.controller.Controller.ScreenID
import com.gallavio.client.customization.Customization
import com.gallavio.util.StringUtils
import java.util.HashMap

class DefaultSignInOptionsHandler(
    private val customization: Customization,
    private val localization: MessageResolver
) : SignInOptionsHandler {

    override fun primaryScreen(): NavAction {
        // Any nonzero auth type goes down the OAuth branch; only 0 reaches the terms-of-service
        // screen.
        return if (customization.getAuthType() != 0) {
            when (customization.getOAuthLoginScreenType()) {
                Customization.OAuthLoginScreenType.MOBILECONNECT -> NavAction.ShowScreen(ScreenID.MOBILECONNECT_LOGIN_SCREEN)
                else -> NavAction.ShowScreen(ScreenID.OAUTH2_WEBVIEW_SCREEN_ID)
            }
        } else {
            // The terms screen receives a single-entry params map with signup_on_accept set to
            // true.
            NavAction.ShowScreen(
                ScreenID.TERMS_OF_SERVICE_SCREEN_ID,
                HashMap<String, Any>().apply { put("signup_on_accept", true) }
            )
        }
    }

    override fun primaryButton(): SignInButton {
        return if (customization.getAuthType() != 0) {
            when (customization.getOAuthLoginScreenType()) {
                // MobileConnect gets an empty label with a false flag, though its primary screen
                // still maps to the MobileConnect login screen.
                Customization.OAuthLoginScreenType.MOBILECONNECT -> SignInButton("", false)
                else -> {
                    val visitWebsiteUrl = customization.getRegistrationWebsiteUrl()
                    // Both the enable switch and a non-blank URL are required, so an enabled
                    // website with URL "  " still yields the empty button. secondaryScreen makes
                    // the same check, so this button's label and the secondary destination agree.
                    if (customization.isRegistrationWebsiteEnabled() && StringUtils.isNotBlank(visitWebsiteUrl)) {
                        val signUpLabel =
                            localization.lookup("onboarding_sign_in_dialog_signup_button_text")
                        SignInButton(signUpLabel, true)
                    } else SignInButton("", false)
                }
            }
        } else {
            val logInLabel =
                localization.lookup("onboarding_sign_in_dialog_login_basic_button_text")
            SignInButton(logInLabel, true)
        }
    }

    override fun secondaryScreen(): NavAction {
        return if (customization.getAuthType() != 0) {
            when (customization.getOAuthLoginScreenType()) {
                Customization.OAuthLoginScreenType.MOBILECONNECT -> NavAction.ShowScreen(
                    ScreenID.MOBILECONNECT_LOGIN_SCREEN
                )
                else -> {
                    val registrationWebsiteUrl = customization.getRegistrationWebsiteUrl()
                    if (customization.isRegistrationWebsiteEnabled() && StringUtils.isNotBlank(registrationWebsiteUrl)) {
                        // The registration URL is handed to an external ACTION_VIEW activity
                        // rather than shown in an in-app screen.
                        val registerIntent = Intent(
                            Intent.ACTION_VIEW, Uri.parse(registrationWebsiteUrl)
                        )
                        NavAction.StartActivity(registerIntent)
                    } else {
                        // Falls back to the OAuth webview when the website is disabled or its URL
                        // is blank.
                        NavAction.ShowScreen(ScreenID.OAUTH2_WEBVIEW_SCREEN_ID)
                    }
                }
            }
        } else {
            NavAction.ShowScreen(ScreenID.LOGIN_SCREEN_ID)
        }
    }

    override fun secondaryButton(): SignInButton {
        // The secondary label depends only on auth type, never on screen type, and its flag is
        // always true.
        return if (customization.getAuthType() != 0) {
            val logInLabel =
                localization.lookup("onboarding_sign_in_dialog_login_oauth_button_text")
            SignInButton(logInLabel, true)
        } else {
            val signUpLabel = localization.lookup("onboarding_sign_in_dialog_signup_button_text")
            SignInButton(signUpLabel, true)
        }
    }
}
