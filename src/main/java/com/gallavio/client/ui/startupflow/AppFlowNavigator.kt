/*
 * Works out which startup phase follows the screen the app is on. nextPhase maps the current
 * screen to a phase and finds it in the ordered list that phaseOrder returns. It then returns the
 * first later phase that isPhaseAvailable accepts. Those checks read configuration flags,
 * customization settings, terms acceptance from the repository and the purchase checker. The
 * repository and checker calls block on RxJava Singles, so nextPhase blocks the thread that calls
 * it.
 */
package com.gallavio.client.ui.startupflow

import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.BackupModeSelectionCustomization
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.OnboardingCustomization
import com.gallavio.client.controller.ServerCaps
import com.gallavio.client.controller.SkipWelcomeScreenCustomization
import com.gallavio.client.customization.Customization
import com.gallavio.functional.ValueSupplier
import com.gallavio.termsandcondition.repository.TermsAndConditionsRepository
import com.gallavio.util.AppLogger
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class AppFlowNavigator(
    private val configuration: Configuration,
    private val customization: Customization,
    private val onboardingCustomization: OnboardingCustomization,
    private val skipWelcomeScreenCustomization: SkipWelcomeScreenCustomization,
    private val backupModeSelectionCustomization: BackupModeSelectionCustomization,
    private val checker: ValueSupplier<Single<Boolean>>,
    private val termsAndConditionsRepository: TermsAndConditionsRepository,
) {

    companion object {
        private const val TAG = "AppFlowNavigator"
    }

    /**
     * The order of these constants is not the navigation order; phaseOrder sets that.
     */
    enum class StartupPhase {
        HOME,
        UNDEFINED,
        TERMS_OF_SERVICE,
        SPLASH,
        LOGIN,
        OAUTH_LOGIN,
        MOBILE_CONNECT_LOGIN,
        WELCOME,
        ONBOARDING,
        EMAIL_REQUEST,
        PURCHASE_SINGLE_PLAN,
        SELECT_DEVICE_BACKUP,
    }

    // The server capability decides whether the e-mail request comes before the terms of service;
    // if it cannot be read, the e-mail request comes first.
    private fun phaseOrder(): List<StartupPhase> = runCatching {
        // The two lists below differ only in where EMAIL_REQUEST sits: just before
        // TERMS_OF_SERVICE, or after PURCHASE_SINGLE_PLAN. phaseOrder builds a new list on every
        // call, and nextPhase calls it several times, so the capability is read again each time.
        ServerCaps
            .of(Controller.getInstance())
            .isEnabled(ServerCaps.Feature.EMAIL_REQUEST_BEFORE_TERMS_AND_CONDITIONS)
    }.getOrDefault(true).let { emailBeforeAccep ->
        if (emailBeforeAccep) listOf(
            StartupPhase.SPLASH,
            StartupPhase.UNDEFINED,
            StartupPhase.LOGIN,
            StartupPhase.OAUTH_LOGIN,
            StartupPhase.MOBILE_CONNECT_LOGIN,
            StartupPhase.ONBOARDING,
            StartupPhase.WELCOME,
            StartupPhase.EMAIL_REQUEST,
            StartupPhase.TERMS_OF_SERVICE,
            StartupPhase.PURCHASE_SINGLE_PLAN,
            StartupPhase.SELECT_DEVICE_BACKUP,
            StartupPhase.HOME,
        ) else listOf(
            StartupPhase.SPLASH,
            StartupPhase.UNDEFINED,
            StartupPhase.LOGIN,
            StartupPhase.OAUTH_LOGIN,
            StartupPhase.MOBILE_CONNECT_LOGIN,
            StartupPhase.ONBOARDING,
            StartupPhase.WELCOME,
            StartupPhase.TERMS_OF_SERVICE,
            StartupPhase.PURCHASE_SINGLE_PLAN,
            StartupPhase.EMAIL_REQUEST,
            StartupPhase.SELECT_DEVICE_BACKUP,
            StartupPhase.HOME,
        )
    }
    /**
     * Treats any repository error as "not accepted", so the terms phase is shown rather than
     * skipped when the state cannot be read.
     */
    private object TermsErrorFallback : Function<Throwable, Boolean> {
        override fun apply(it: Throwable): Boolean = false
    }

    /**
     * Blocks until the repository's Single emits and logs the result on every call.
     */
    private fun isTermsAccepted(): Boolean =
        termsAndConditionsRepository.isAccepted()
            .onErrorReturn(TermsErrorFallback)
            .blockingGet()
            .also { AppLogger.info(TAG) { "terms and conditions from repository: $it" } }


    /**
     * Example with the e-mail-first order: from TERMS_OF_SERVICE_SCREEN_ID the search starts at
     * PURCHASE_SINGLE_PLAN, then tries SELECT_DEVICE_BACKUP, and ends at HOME if neither is
     * available.
     */
    fun nextPhase(currentScreen: Controller.ScreenID): StartupPhase =
        when (currentScreen) {
            Controller.ScreenID.SPLASH_SCREEN_ID -> StartupPhase.SPLASH
            // All login screens and the welcome screen map to WELCOME, so the search resumes after
            // WELCOME and never revisits ONBOARDING or the login phases.
            Controller.ScreenID.LOGIN_SCREEN_ID,
            Controller.ScreenID.SIGNUP_SCREEN_ID,
            Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID,
            Controller.ScreenID.MOBILECONNECT_LOGIN_SCREEN,
            Controller.ScreenID.WELCOME_SCREEN_ID,
                -> StartupPhase.WELCOME
            Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID -> StartupPhase.TERMS_OF_SERVICE
            Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID -> StartupPhase.EMAIL_REQUEST
            Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID -> StartupPhase.SELECT_DEVICE_BACKUP
            else -> StartupPhase.UNDEFINED
        }.let { currentPhase ->
            var currentPhaseIndex = phaseOrder().indexOf(currentPhase)
            // Falls back to the position of UNDEFINED if the mapped phase is not in the order.
            if (currentPhaseIndex < 0)
                currentPhaseIndex = phaseOrder().indexOf(StartupPhase.UNDEFINED)

            // No screen maps to HOME, and HOME is last and always available, so first() finds a
            // match. Phases are checked in order and the search stops at the first match, so later
            // checks, blocking ones included, do not run.
            phaseOrder().subList(currentPhaseIndex + 1, phaseOrder().size)
                .first(::isPhaseAvailable)
        }

    private fun isPhaseAvailable(phase: StartupPhase): Boolean = when (phase) {
        StartupPhase.HOME -> true
        StartupPhase.SPLASH -> true

        // UNDEFINED only marks a position in the order and is never returned.
        StartupPhase.UNDEFINED -> false

        StartupPhase.TERMS_OF_SERVICE -> !isTermsAccepted()

        StartupPhase.SELECT_DEVICE_BACKUP -> backupModeSelectionCustomization
            .isBackupPromptNeeded()

        StartupPhase.EMAIL_REQUEST ->
            customization.isEmailRequestEnabled() &&
                    configuration.isEmailRequestPending

        // blockingGet waits for the checker's Single. ErrorLogger only logs an error, and
        // blockingGet rethrows it, so the error propagates out of nextPhase.
        StartupPhase.PURCHASE_SINGLE_PLAN ->
            checker.get()
                .doOnError(ErrorLogger)
                .blockingGet()


        // Login type 0 shows the native login only while credentials are pending, and only if the
        // welcome screen is skipped or the login-account flag is set.
        StartupPhase.LOGIN ->
            configuration.isCredCheckPending &&
                    customization.getLoginType() == 0 &&
                    (skipWelcomeScreenCustomization.isSkipWelcomeScreenEnabled ||
                            configuration.isLoginAccountFlag)

        // Login type 1 chooses between this phase and MOBILE_CONNECT_LOGIN by OAuth screen type;
        // both require the welcome screen to be skipped.
        StartupPhase.OAUTH_LOGIN ->
            configuration.isCredCheckPending &&
                    customization.getLoginType() == 1 &&
                    customization.getOAuthLoginScreenType() == Customization.OAuthLoginScreenType.WEBVIEW &&
                    skipWelcomeScreenCustomization.isSkipWelcomeScreenEnabled

        StartupPhase.MOBILE_CONNECT_LOGIN ->
            configuration.isCredCheckPending &&
                    customization.getLoginType() == 1 &&
                    customization.getOAuthLoginScreenType() == Customization.OAuthLoginScreenType.MOBILECONNECT &&
                    skipWelcomeScreenCustomization.isSkipWelcomeScreenEnabled

        // WELCOME and ONBOARDING exclude each other through isOnboardingFeatureOriented. WELCOME
        // also gives way when login type 0 is combined with the login-account flag, because LOGIN
        // takes that case.
        StartupPhase.WELCOME ->
            !skipWelcomeScreenCustomization.isSkipWelcomeScreenEnabled &&
                    configuration.isCredCheckPending &&
                    !onboardingCustomization.isOnboardingFeatureOriented() &&
                    !(customization.getLoginType() == 0 &&
                            configuration.isLoginAccountFlag)

        StartupPhase.ONBOARDING -> !skipWelcomeScreenCustomization.isSkipWelcomeScreenEnabled &&
                configuration.isCredCheckPending &&
                onboardingCustomization.isOnboardingFeatureOriented()
    }

    /**
     * Used with doOnError, so it logs the error without handling it.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            AppLogger.error(TAG, { "error checking if we need to show purchase screen" }, e)
        }
    }
}
