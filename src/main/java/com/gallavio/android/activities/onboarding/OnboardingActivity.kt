/*
 * Shows a four-slide onboarding carousel with two sign-in buttons, wired as a loop: user actions
 * are pushed into a subject of intents that is bound to the view model, and the view model's
 * states and one-shot effects come back to be rendered on the main thread. onCreate builds the
 * drawables before the view model factory can run, and subscribes to states and events before
 * binding intents. The carousel advances by itself every three seconds through a timer that
 * touches pause and resume. onDestroy completes the intent stream, disposes the subscriptions and
 * stops the timer.
 */
package com.gallavio.android.activities.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.di.ServiceFactory
import app.navigation.OnboardingAssetsDrawables
import app.navigation.OnboardingIntent
import app.navigation.OnboardingIntent.Initialize
import app.navigation.OnboardingIntent.SignInPrimaryButtonPressed
import app.navigation.OnboardingIntent.SignInSecondaryButtonPressed
import app.navigation.OnboardingViewModel
import app.navigation.OnboardingViewModel.Highlights
import app.navigation.OnboardingViewModel.OnboardingEffect
import app.navigation.OnboardingViewState
import app.navigation.SignInButton
import bd.com.robi.mydrive.R
import com.gallavio.android.AppInitializer
import com.gallavio.android.NonFatalError
import com.gallavio.androidsync.ViewIds
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.MessageHelper
import com.gallavio.client.ui.ScreenContext
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import com.gallavio.util.mvi.ViewModelFactories
import com.google.android.material.button.MaterialButton
import com.jakewharton.rxbinding2.view.RxView
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class OnboardingActivity : AppCompatActivity(), ScreenContext {
    /**
     * Holds the running auto-scroll subscription; null until the first startAutoScroll, and
     * replaced after the old one is disposed on each restart.
     */
    private var carouselTimer: Disposable? = null
    /**
     * Read by createViewModel when the factory runs, so it is assigned before the
     * ViewModelProviders call.
     */
    private lateinit var assetsDrawables: OnboardingAssetsDrawables
    private lateinit var viewModel: OnboardingViewModel
    /**
     * A PublishSubject does not replay, so intents sent before anything subscribes are lost.
     */
    private lateinit var intents: PublishSubject<OnboardingIntent>
    /**
     * Collects the state, event and button-click subscriptions so onDestroy can release them
     * together; the carousel timer is kept apart.
     */
    private val disposables = CompositeDisposable()

    /**
     * Resolved lazily on the first ShowScreen effect, so it holds whatever currentActivity is at
     * that moment, not at construction.
     */
    private val displayManager: ScreenNavigator by lazy {
        appInitializer.currentActivity
    }

    private val appInitializer: AppInitializer by lazy {
        AppInitializer.getInstance()
    }

    override fun getActivity2(): OnboardingActivity {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)


        assetsDrawables = OnboardingAssetsDrawables(
            introResId = R.drawable.onboarding_intro_slide,
            flashbackResId = R.drawable.onboarding_flashback_slide,
            searchResId = R.drawable.onboarding_search_slide,
            potdResId = R.drawable.onboarding_potd_slide
        )

        intents = PublishSubject.create()
        // The view model lives in the activity's ViewModelStore, so the factory lambda runs only
        // when no instance exists; after a configuration change the existing one is reused and
        // createViewModel is not called.
        viewModel = ViewModelProviders.of(this, ViewModelFactories.createFactory { createViewModel() })
            .get(OnboardingViewModel::class.java)
        // distinctUntilChanged drops a state equal to the previous one, so an unchanged state does
        // not rebuild the carousel or re-render the buttons.
        disposables.add(
            viewModel.states
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::applyViewState, ViewStateErrorHandler)
        )
        // Effects are not deduplicated: each one is applied, even if equal to the last.
        disposables.add(
            viewModel.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::applyEvent, EventErrorHandler)
        )
        // The lambda sends Initialize through the same subject the view model is bound to.
        viewModel.bindIntents(intents) {
            intents.onNext(Initialize)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Completing the subject tells any subscriber that no more user intents will come.
        intents.onComplete()
        DisposableUtils.disposeQuietly(disposables)
        // The timer is not in disposables, so it has to be stopped on its own.
        stopAutoScroll()
    }

    override fun getScreenId(): Controller.ScreenID {
        return Controller.ScreenID.ONBOARDING_SCREEN_ID
    }

    private fun startAutoScroll() {
        // Disposing the previous timer first keeps at most one timer alive, so repeated ACTION_UP
        // touches do not stack intervals and speed up paging.
        stopAutoScroll()
        // The interval ticks off the main thread; observeOn moves the page change onto the main
        // thread. The first tick comes three seconds after start. map is used only for its side
        // effect, and the empty subscribe discards its result.
        carouselTimer = Observable.interval(3, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                // Holds the current page index; on page 3 the next tick wraps to 0, on page 1 it
                // moves to 2.
                val next: Int = findViewById<ViewPager>(ViewIds.onboarding_carousel_view).currentItem
                findViewById<ViewPager>(ViewIds.onboarding_carousel_view)
                    .setCurrentItem(if (next == 3) 0 else next + 1, true)
            }
            .subscribe()
    }

    private fun stopAutoScroll() {
        // Disposing an already disposed timer has no effect, so repeated stops do no harm; the
        // field keeps the disposed reference.
        carouselTimer?.dispose()
    }


    private fun showError() {
        MessageHelper.showKeyedMessage("common_something_went_wrong_please_try_again")
    }

    private fun createViewModel(): OnboardingViewModel =
        ServiceFactory.createOnboardingViewModel(this, assetsDrawables)


    private fun applyEvent(effect: OnboardingEffect) {
        // GenericError shows a message, logs, and reports the throwable as non-fatal, leaving the
        // activity open; NoEffect closes it.
        when (effect) {
            is OnboardingEffect.GenericError -> {
                showError()
                AppLogger.error(
                    "OnboardingActivity",
                    { "Error!" }, effect.throwable
                )
                NonFatalError.create(
                    "OnboardingActivity"
                ).onError(effect.throwable)
            }
            is OnboardingEffect.ShowScreen -> {
                displayManager.showScreen(effect.screenId, effect.params)
            }

            is OnboardingEffect.StartActivity -> {
                startActivity(effect.intent)
            }

            is OnboardingEffect.NoEffect -> {
                finish()
            }
        }
    }

    /**
     * Each part of the state is optional; a null part leaves that area of the screen as it was.
     */
    private fun applyViewState(state: OnboardingViewState) {
        state.highlights?.run {
            setupCarousel(this)
        }
        state.signInPrimaryButton?.run {
            renderPrimaryButton(this)
        }
        state.signInSecondaryButton?.run {
            renderSecondaryButton(this)
        }
    }

    /**
     * Runs for every state with non-null highlights; each call installs a new adapter and touch
     * listener and restarts the timer.
     */
    private fun setupCarousel(highlights: Highlights) {

        // With four pages, a limit of 3 covers every page from any position, so all pages stay
        // alive once created and instantiateItem is not rerun on each swipe.
        findViewById<ViewPager>(ViewIds.onboarding_carousel_view).offscreenPageLimit = 3
        findViewById<ViewPager>(ViewIds.onboarding_carousel_view).adapter =
            object : PagerAdapter() {
                // instantiateItem returns the page view itself as its key, so identity of view and
                // key is the test.
                override fun isViewFromObject(v: View, `object`: Any): Boolean {
                    return v == `object`
                }

                // All pages share one layout holding four descriptions; position picks which
                // description is shown and whose image and title are used: 0 intro, 1 flashback, 2
                // search, 3 potd. INVISIBLE keeps the hidden descriptions' space in the layout.
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val view = LayoutInflater.from(applicationContext)
                        .inflate(R.layout.fra_onboarding_carousel_page, container, false)
                    // PagerAdapter leaves attaching the page to instantiateItem; destroyItem
                    // removes it again.
                    container.addView(view)
                    when (position) {
                        0 -> {
                            view.findViewById<TextView>(R.id.onboarding_carousel_description_intro)
                                .visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.onboarding_carousel_description_potd)
                                .visibility = View.INVISIBLE
                            view.findViewById<TextView>(R.id.onboarding_carousel_description_flashback)
                                .visibility = View.INVISIBLE
                            view.findViewById<TextView>(R.id.onboarding_carousel_description_search)
                                .visibility = View.INVISIBLE
                            view.findViewById<ImageView>(R.id.onboarding_carousel_image)
                                .setImageResource(highlights.introSlide.imageResId)
                            view.findViewById<TextView>(R.id.onboarding_carousel_title)
                                .setText(highlights.introSlide.title)
                        }
                        1 -> {
                            view.findViewById<TextView>(R.id.onboarding_carousel_description_intro)
                                .visibility = View.INVISIBLE
                            view.findViewById<TextView>(R.id.onboarding_carousel_description_potd)
                                .visibility = View.INVISIBLE
                            view.findViewById<TextView>(R.id.onboarding_carousel_description_flashback)
                                .visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.onboarding_carousel_description_search)
                                .visibility = View.INVISIBLE
                            view.findViewById<ImageView>(R.id.onboarding_carousel_image)
                                .setImageResource(highlights.flashSlide.imageResId)
                            view.findViewById<TextView>(R.id.onboarding_carousel_title)
                                .setText(highlights.flashSlide.title)
                        }
                        2 -> {
                            view.findViewById<TextView>(R.id.onboarding_carousel_description_intro)
                                .visibility = View.INVISIBLE
                            view.findViewById<TextView>(R.id.onboarding_carousel_description_potd)
                                .visibility = View.INVISIBLE
                            view.findViewById<TextView>(R.id.onboarding_carousel_description_flashback)
                                .visibility = View.INVISIBLE
                            view.findViewById<TextView>(R.id.onboarding_carousel_description_search)
                                .visibility = View.VISIBLE
                            view.findViewById<ImageView>(R.id.onboarding_carousel_image)
                                .setImageResource(highlights.searchSlide.imageResId)
                            view.findViewById<TextView>(R.id.onboarding_carousel_title)
                                .setText(highlights.searchSlide.title)
                        }
                        3 -> {

                            view.findViewById<TextView>(R.id.onboarding_carousel_description_intro)
                                .visibility = View.INVISIBLE
                            view.findViewById<TextView>(R.id.onboarding_carousel_description_potd)
                                .visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.onboarding_carousel_description_flashback)
                                .visibility = View.INVISIBLE
                            view.findViewById<TextView>(R.id.onboarding_carousel_description_search)
                                .visibility = View.INVISIBLE
                            view.findViewById<ImageView>(R.id.onboarding_carousel_image)
                                .setImageResource(highlights.potdSlide.imageResId)
                            view.findViewById<TextView>(R.id.onboarding_carousel_title)
                                .setText(highlights.potdSlide.title)
                        }
                    }
                    return view
                }

                // Must match the four branches in instantiateItem and the wrap at index 3 in
                // startAutoScroll.
                override fun getCount(): Int {

                    return 4
                }

                override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                    container.removeView(`object` as View)
                }
            }
        findViewById<ViewPager>(ViewIds.onboarding_carousel_view).setOnTouchListener(object :
            View.OnTouchListener {
            // Down, move, cancel and any other action stop auto-scroll; only ACTION_UP restarts
            // it, with the three-second countdown from zero. Returning false leaves the event
            // unconsumed so the pager still handles swipes.
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        startAutoScroll()
                    }
                    else -> {
                        stopAutoScroll()
                    }
                }
                return false
            }

        })
        // Bound after the adapter is set so the dots reflect the four pages.
        findViewById<DotsIndicator>(ViewIds.dots_indicator).setViewPager(
            findViewById<ViewPager>(
                ViewIds.onboarding_carousel_view
            )
        )
        startAutoScroll()
    }

    /**
     * visible false maps to GONE, removing the button from layout; a click sends
     * SignInPrimaryButtonPressed into intents.
     */
    private fun renderPrimaryButton(signInButton: SignInButton) {
        findViewById<MaterialButton>(ViewIds.onboarding_signin_primary_action_button).let {
            it.visibility = if (signInButton.visible) View.VISIBLE else View.GONE
            it.text = signInButton.label
            disposables.add(
                RxView.clicks(it).subscribe {
                    intents.onNext(SignInPrimaryButtonPressed)
                }
            )

        }
    }

    /**
     * Same as the primary button, but a click sends SignInSecondaryButtonPressed.
     */
    private fun renderSecondaryButton(signInButton: SignInButton) {
        findViewById<MaterialButton>(ViewIds.onboarding_signin_secondary_action_button).let {
            it.visibility = if (signInButton.visible) View.VISIBLE else View.GONE
            it.text = signInButton.label
            disposables.add(
                RxView.clicks(it).subscribe {
                    intents.onNext(SignInSecondaryButtonPressed)
                }
            )

        }
    }

    /**
     * Used as onError of the state subscription; once it runs, that subscription has ended and
     * later states are no longer rendered.
     */
    private object ViewStateErrorHandler : Consumer<Throwable> {
        private object ViewStateLogMessage : ValueSupplier<String> {
            override fun get() = "Error!"
        }

        private const val CONTEXT = "OnboardingActivity"

        override fun accept(error: Throwable) {
            AppLogger.error(CONTEXT, ViewStateLogMessage, error)

            NonFatalError.create(
                CONTEXT, "render view state"
            ).onError(error)
        }
    }

    /**
     * Used as onError of the event subscription; once it runs, later effects are no longer
     * applied.
     */
    private object EventErrorHandler : Consumer<Throwable> {
        private object EventLogMessage : ValueSupplier<String> {
            override fun get() = "Error!"
        }

        private const val CONTEXT = "OnboardingActivity"

        override fun accept(error: Throwable) {
            AppLogger.error(CONTEXT, EventLogMessage, error)
            NonFatalError.create(
                CONTEXT, "render event"
            ).onError(error)
        }
    }
}
