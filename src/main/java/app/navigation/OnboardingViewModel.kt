/*
 * Drives the onboarding screen through the MviViewModel stages. createActions maps each intent
 * one-to-one to an action, and performLoad expands each action into results. reduce folds results
 * into OnboardingViewState, and mapEvent turns navigation, error and NoOp results into one-off
 * effects. Initialize yields slides, button configurations and an analytics event. Each button
 * press asks the SignInOptionsHandler for a NavAction, which toResult converts into a ShowScreen
 * or StartActivity result.
 */
package app.navigation

import android.content.Intent
import app.messages.MessageResolver
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.monitor.Monitor
import com.gallavio.client.controller.Controller.ScreenID
import com.gallavio.util.mvi.MviViewModel
import com.gallavio.util.observableOf
import io.reactivex.Observable

/**
 * ViewModel class for Onboarding screen.
 * */
class OnboardingViewModel(
    private val assetsDrawables: OnboardingAssetsDrawables,
    private val signInOptionsHandler: SignInOptionsHandler,
    private val localization: MessageResolver,
    private val analytics: Monitor
) : MviViewModel<OnboardingIntent, OnboardingViewState, OnboardingViewModel.OnboardingAction, OnboardingViewModel.OnboardingResult, OnboardingViewModel.OnboardingEffect>() {

    /**
     * Pairs each drawable id with its localized title; it runs on every Initialize, so titles
     * reflect the resolver at that moment.
     */
    private fun buildHighlights(): Highlights {
        val introSlide =
            Slide(
                assetsDrawables.introResId,
                localization.lookup("onboarding_intro_slide_title")
            )
        val flashSlide =
            Slide(
                assetsDrawables.flashbackResId,
                localization.lookup("onboarding_flashback_slide_title")
            )
        val searchSlide =
            Slide(
                assetsDrawables.searchResId,
                localization.lookup("onboarding_search_slide_title")
            )
        val potdSlide =
            Slide(
                assetsDrawables.potdResId,
                localization.lookup("onboarding_potd_slide_title")
            )
        return Highlights(introSlide, flashSlide, searchSlide, potdSlide)
    }

    override fun createActions(
        intent: OnboardingIntent,
        currentViewState: OnboardingViewState
    ): Observable<OnboardingAction> {
        return when (intent) {
            is OnboardingIntent.Initialize -> Observable.just(OnboardingAction.Initialize)
            is OnboardingIntent.SignInPrimaryButtonPressed -> Observable.just(
                OnboardingAction.SignInPrimaryButtonPressed
            )
            is OnboardingIntent.SignInSecondaryButtonPressed -> Observable.just(
                OnboardingAction.SignInSecondaryButtonPressed
            )
        }
    }

    override fun performLoad(action: OnboardingAction): Observable<OnboardingResult> {
        return when (action) {
            is OnboardingAction.Initialize -> {
                // Emits ShowData before SendAnalytics, so the state gains slides and buttons in
                // the same reduce sequence that logs the screen event.
                observableOf<OnboardingResult>(
                    OnboardingResult.ShowData(
                        buildHighlights(),
                        signInOptionsHandler.secondaryButton(),
                        signInOptionsHandler.primaryButton()
                    ),
                    OnboardingResult.SendAnalytics(Event.ONBOARDING_SCREEN)
                )
            }
            is OnboardingAction.SignInPrimaryButtonPressed -> {
                // Each press emits the navigation result followed by NoOp, which mapEvent turns
                // into NoEffect.
                observableOf<OnboardingResult>(
                    toResult(signInOptionsHandler.primaryScreen()),
                    OnboardingResult.NoOp
                )
            }
            is OnboardingAction.SignInSecondaryButtonPressed -> {
                observableOf<OnboardingResult>(
                    toResult(signInOptionsHandler.secondaryScreen()),
                    OnboardingResult.NoOp
                )
            }
        }
    }

    /**
     * ShowData and SendAnalytics reach the else branch and return null, so they produce no effect
     * and act only through reduce.
     */
    override fun mapEvent(result: OnboardingResult): OnboardingEffect? {
        return when (result) {
            is OnboardingResult.GenericError -> {
                OnboardingEffect.GenericError(result.throwable)
            }
            is OnboardingResult.ShowScreen -> {
                OnboardingEffect.ShowScreen(
                    result.screenId,
                    result.params
                )
            }
            is OnboardingResult.StartActivity -> {
                OnboardingEffect.StartActivity(result.intent)
            }
            // NoOp is an object, so it is matched by equality without is.
            OnboardingResult.NoOp -> OnboardingEffect.NoEffect
            else -> null
        }
    }

    override fun reduce(
        result: OnboardingResult,
        currentViewState: OnboardingViewState
    ): OnboardingViewState {
        // Any result other than ShowData or SendAnalytics returns the current state unchanged.
        var newViewState = currentViewState
        if (result is OnboardingResult.ShowData) {
            newViewState = currentViewState.copy(
                highlights = result.highlights,
                signInPrimaryButton = result.signInPrimaryButton,
                signInSecondaryButton = result.signInSecondaryButton
            )
        } else if (result is OnboardingResult.SendAnalytics) {
            // The event is logged once for each SendAnalytics result reduced; the state itself is
            // not changed.
            logAnalytics(result.event)
        }
        return newViewState
    }

    /**
     * Any failure becomes a GenericError result, which mapEvent then turns into a GenericError
     * effect.
     */
    override fun mapError(throwable: Throwable): OnboardingResult.GenericError {
        return OnboardingResult.GenericError(throwable)
    }

    override fun initialState(): OnboardingViewState {
        // All fields start null and are filled only when a ShowData result is reduced.
        return OnboardingViewState()
    }

    private fun logAnalytics(event: Event) {
        analytics.logEvent(event)
    }

    private fun toResult(navAction: NavAction): OnboardingResult {
        // The when has no else branch, so adding a NavAction subtype requires a new branch here.
        return when (navAction) {
            is NavAction.ShowScreen -> OnboardingResult.ShowScreen(
                navAction.screenId,
                navAction.params
            )
            is NavAction.StartActivity -> OnboardingResult.StartActivity(navAction.intent)
        }
    }

    /****
     * Sealed classes to separate the ViewState and the Effect
     */

    sealed class OnboardingAction {
        object Initialize : OnboardingAction()
        object SignInPrimaryButtonPressed : OnboardingAction()
        object SignInSecondaryButtonPressed : OnboardingAction()
    }

    /**
     * The result.
     */
    sealed class OnboardingResult {
        /**
         * No Operation
         */
        object NoOp : OnboardingResult()

        /**
         * Generic Error
         */
        data class GenericError(val throwable: Throwable) : OnboardingResult()

        /**
         * Send analytics event.
         */
        data class SendAnalytics(val event: Event) : OnboardingResult()

        /**
         * Show data.
         */
        data class ShowData(
            val highlights: Highlights,
            val signInPrimaryButton: SignInButton,
            val signInSecondaryButton: SignInButton
        ) : OnboardingResult()

        /**
         * Show screen.
         */
        data class ShowScreen(val screenId: ScreenID, val params: Map<String, Any>?) :
            OnboardingResult()

        /**
         * Start activity.
         */
        data class StartActivity(val intent: Intent) : OnboardingResult()
    }

    /**
     * Effects mirror the navigation and error results one-to-one, plus NoEffect for NoOp.
     */
    sealed class OnboardingEffect {
        /**
         * No Effect.
         */
        object NoEffect : OnboardingEffect()

        /**
         * Error Effect.
         */
        data class GenericError(val throwable: Throwable) : OnboardingEffect()

        /**
         * Show screen Effect.
         */
        data class ShowScreen(val screenId: ScreenID, val params: Map<String, Any>?) :
            OnboardingEffect()

        /**
         * Start activity Effect.
         */
        data class StartActivity(val intent: Intent) : OnboardingEffect()
    }

    /**
     * Always exactly four slides, built in this fixed order by buildHighlights.
     */
    data class Highlights(
        val introSlide: Slide,
        val flashSlide: Slide,
        val searchSlide: Slide,
        val potdSlide: Slide
    )

    data class Slide(val imageResId: Int, val title: String)
}
