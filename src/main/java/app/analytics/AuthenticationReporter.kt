/*
 * Records in the shared store whether an authentication start was reported, and logs a login or
 * signup event only after such a start. reportAuthenticationStarted must run first, or
 * reportLoginOrSignup logs nothing. checkLoginReported then reads both stored flags to find a
 * start with no follow-up. Neither flag is ever cleared here, so both persist across calls.
 */
package app.analytics

import app.store.Store
import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.monitor.Monitor
import com.gallavio.client.controller.Controller

internal class AuthenticationReporter(
    private val store: Store = Controller.getInstance().store,
    private val analyticsMonitor: Monitor = AnalyticsRegistry.monitor
) {

    /** Emits true when authentication was started but no login or signup was reported after it. */
    fun checkLoginReported() =
        store.getMaybe(REPORTED_AUTHENTICATION_STARTED, Boolean::class.java).toSingle(false)
            .flatMap { authenticationReported: Boolean ->
                store.getMaybe(REPORTED_LOGIN_OR_SIGNUP, Boolean::class.java).toSingle(false)
                    .map { loginOrSignupReported -> !loginOrSignupReported && authenticationReported }
            }

    fun reportAuthenticationStarted() {
        analyticsMonitor.logEvent(Event.AUTHENTICATION_STARTED)
        store.put(REPORTED_AUTHENTICATION_STARTED, true)
    }

    fun reportLoginOrSignup(event: Event) {
        val authenticationReported =
            store.get(REPORTED_AUTHENTICATION_STARTED, Boolean::class.java, false)
        // When no start flag was stored (the default is false), the event is dropped and the login
        // flag stays unset.
        if (authenticationReported) {
            analyticsMonitor.logEvent(event)
            store.put(REPORTED_LOGIN_OR_SIGNUP, true)
        }
    }

    companion object {
        private const val REPORTED_AUTHENTICATION_STARTED = "REPORTED_AUTHENTICATION_STARTED"
        private const val REPORTED_LOGIN_OR_SIGNUP = "REPORTED_LOGIN_OR_SIGNUP"

        @JvmStatic
        fun createReporter(analyticsMonitor: Monitor) = AuthenticationReporter(
            analyticsMonitor = analyticsMonitor
        )
    }
}
