/*
 * Shows a crouton bar for each connectivity state the view model reports, and remembers in the
 * configuration, per state, whether the user dismissed it. In init, each state is logged, a
 * CONNECTED state clears all four dismissal flags, and states that are still dismissed are
 * dropped. The remaining states map to prepared crouton content and are built into a crouton off
 * the main thread. That crouton is handed to show on the main thread, which hides the previous one
 * first.
 */
package com.gallavio.android.widget.connectivity

import android.app.Activity
import androidx.core.content.ContextCompat
import bd.com.robi.mydrive.R
import com.gallavio.android.activities.AndroidDisplayManager
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.Controller
import com.gallavio.client.ui.CroutonContent
import com.gallavio.client.ui.CroutonContent.CroutonCategory
import com.gallavio.client.ui.ScreenContext
import com.gallavio.client.ui.connectivity.ConnectivityViewModel
import com.gallavio.client.ui.connectivity.ConnectivityViewState
import com.gallavio.client.ui.connectivity.ConnectivityViewState.CONNECTED
import com.gallavio.client.ui.connectivity.ConnectivityViewState.DISCONNECTED
import com.gallavio.client.ui.connectivity.ConnectivityViewState.ROAMING
import com.gallavio.client.ui.connectivity.ConnectivityViewState.ROAMING_BLOCKED
import com.gallavio.client.ui.connectivity.ConnectivityViewState.SERVER_NOT_REACHABLE
import com.gallavio.functional.OptionalValue
import com.gallavio.util.AppLogger
import com.gallavio.util.ConsumerAdapter
import com.gallavio.util.DisposableUtils
import app.messages.MessageResolver
import de.keyboardsurfer.android.widget.crouton.Crouton
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.Disposable

internal class ConnectivityBar(private val activity: Activity) {

    private val TAG = "ConnectivityBar"
    /**
     * Resolved on first use, so constructing the bar does not touch the controller; the other lazy
     * services are derived from it.
     */
    private val controller: Controller by lazy { Controller.getInstance() }
    private val localization: MessageResolver by lazy { controller.coreServices }
    private val configuration: Configuration by lazy { controller.configuration }
    private val displayManager: AndroidDisplayManager by lazy { controller.uiState as AndroidDisplayManager }

    private var subscription: Disposable? = null
    /**
     * The crouton currently on screen, or null after a state with no crouton; only show reads and
     * replaces it.
     */
    private var currentCrouton: Crouton? = null

    /**
     * Built once on first lookup, which happens inside the pipeline on the computation thread; its
     * filter and click handler both record DISCONNECTED as dismissed and return true.
     */
    private val disconnectedCrouton: CroutonContent by lazy {
        CroutonContent(
            localization.lookup("roaming_bar_no_connection"),
            CroutonCategory.CONNECTIVITY_WARNING
        ).apply {
            gravity = ContextCompat.getColor(activity, R.color.notificationbar_background_no_connection)
            duration = ContextCompat.getColor(activity, R.color.notificationbar_foreground_no_connection)
            setFilter(ActionCallback(dismiss(DISCONNECTED)))
            setClickHandler(DismissCallback(dismiss(DISCONNECTED)))
        }
    }

    private val serverNotReachableCrouton: CroutonContent by lazy {
        CroutonContent(
            localization.lookup("roaming_bar_server_not_reachable"),
            CroutonCategory.CONNECTIVITY_WARNING
        ).apply {
            gravity = ContextCompat.getColor(activity, R.color.notificationbar_background_no_connection)
            duration = ContextCompat.getColor(activity, R.color.notificationbar_foreground_no_connection)
            setFilter(ActionCallback(dismiss(SERVER_NOT_REACHABLE)))
            setClickHandler(DismissCallback(dismiss(SERVER_NOT_REACHABLE)))
        }
    }

    /**
     * Unlike the no-connection contents, the filter here opens the roaming settings and returns
     * false, and only a click records the dismissal.
     */
    private val roamingCrouton: CroutonContent by lazy {
        CroutonContent(
            localization.lookup("roaming_bar_roaming_connections_allowed"),
            CroutonCategory.CONNECTIVITY_WARNING
        ).apply {
            gravity = ContextCompat.getColor(activity, R.color.notificationbar_background_allow_connections)
            duration = ContextCompat.getColor(activity, R.color.notificationbar_foreground_allow_connections)
            setFilter(ActionCallback(openRoamingSettings))
            setClickHandler(DismissCallback(dismiss(ROAMING)))
        }
    }

    private val roamingBlockedCrouton: CroutonContent by lazy {
        CroutonContent(
            localization.lookup("roaming_bar_roaming_connections_blocked"),
            CroutonCategory.CONNECTIVITY_WARNING
        ).apply {
            gravity = ContextCompat.getColor(activity, R.color.notificationbar_background_block_connections)
            duration = ContextCompat.getColor(activity, R.color.notificationbar_foreground_block_connections)
            setFilter(ActionCallback(openRoamingSettings))
            setClickHandler(DismissCallback(dismiss(ROAMING_BLOCKED)))
        }
    }

    /**
     * Declared after the lazy contents that use it, which works because their bodies run only on
     * first access, after construction has set this field; it records no dismissal.
     */
    private val openRoamingSettings = { _: ScreenContext ->
        displayManager.openSettingsLayout(R.id.settingsadvanced_layroaming)
        false
    }

    /**
     * The returned Disposable is the caller's to dispose. handleStateChange must run before the
     * filter, so that a CONNECTED state clears the flags before isShown reads them.
     */
    fun init(): Disposable {
        val attachBarToUiSubscription =
            ConnectivityViewModel().observeConnectivity()
                .observeOn(Schedulers.computation())
                .doOnNext { AppLogger.info(TAG, StateMessage(it)) }
                .doOnNext { handleStateChange(it) }
                .filter { it.isShown() }
                .map { getCrouton(it) }
                .map { wrapCrouton(it) }
                .doOnSubscribe { subscription = it }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ConsumerAdapter<OptionalValue<Crouton>> { show(it) }, DisposableUtils.LOG_ERROR)
        return attachBarToUiSubscription
    }

    private fun wrapCrouton(content: CroutonContent): OptionalValue<Crouton> {
        // CroutonContent.INSTANCE marks the CONNECTED case; an empty value, here or from a null
        // build, makes show only hide the current crouton.
        return if (content == CroutonContent.INSTANCE) {
            OptionalValue.empty()
        } else {
            OptionalValue.ofNullable<Crouton>(displayManager.buildCrouton(content, activity))
        }
    }

    /**
     * Example: ROAMING followed by CONNECTED hides the roaming crouton, shows nothing, and leaves
     * currentCrouton null.
     */
    private fun show(crouton: OptionalValue<Crouton>) {
        currentCrouton?.hide()
        crouton.ifPresent(CroutonDismisser)
        currentCrouton = crouton.orElse(null)
    }

    /**
     * Saves the dismissal, so this state's crouton stays hidden until the next CONNECTED state.
     */
    private fun dismiss(state: ConnectivityViewState): (ScreenContext) -> Boolean = { _ ->
        setDismissed(state, true)
        true
    }

    /**
     * The key embeds the state's string form, e.g. CONF_KEY_CONNECTIVITY_BAR_DISMISSED_ROAMING
     * when that form is the constant name. Each call schedules a save, so a CONNECTED reset
     * schedules four.
     */
    private fun setDismissed(state: ConnectivityViewState, dismissed: Boolean) {
        val key = String.format("CONF_KEY_CONNECTIVITY_BAR_DISMISSED_%s", state)
        configuration.setBooleanValue(key, dismissed)
        configuration.scheduleSave()
    }

    /**
     * Must build the same key as setDismissed; a key that was never written reads as false, so a
     * state shows until it is dismissed.
     */
    private fun isDismissed(state: ConnectivityViewState): Boolean {
        val key = String.format("CONF_KEY_CONNECTIVITY_BAR_DISMISSED_%s", state)
        return configuration.getBoolean(key, false)
    }

    /**
     * No shown call ever dismisses CONNECTED, so that state passes here and reaches getCrouton.
     */
    private fun ConnectivityViewState.isShown(): Boolean {
        val dismissedBefore = isDismissed(this)
        return !dismissedBefore
    }

    private fun handleStateChange(state: ConnectivityViewState) {
        when (state) {
            CONNECTED -> {
                //used to reset the logic for all of the bars.
                //connectivity status changed (or established),
                //which means that all of the bars can be displayed again
                //should their conditions apply
                setDismissed(DISCONNECTED, false)
                setDismissed(ROAMING, false)
                setDismissed(ROAMING_BLOCKED, false)
                setDismissed(SERVER_NOT_REACHABLE, false)
            }
            else -> {
                //no op
            }
        }
    }

    /**
     * The when has no else branch, so adding a ConnectivityViewState constant stops this compiling
     * until the new constant gets a branch.
     */
    private fun getCrouton(state: ConnectivityViewState) = when (state) {
        DISCONNECTED -> disconnectedCrouton
        SERVER_NOT_REACHABLE -> serverNotReachableCrouton
        ROAMING -> roamingCrouton
        ROAMING_BLOCKED -> roamingBlockedCrouton
        CONNECTED -> CroutonContent.INSTANCE
    }
}
