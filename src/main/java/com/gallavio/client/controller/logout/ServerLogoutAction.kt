/*
 * A logout that only records the LOGOUT_FROM_SERVER analytics event on the monitor; the
 * localization argument is not kept.
 */
package com.gallavio.client.controller.logout

import app.messages.MessageResolver
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.monitor.Monitor

class ServerLogoutAction(
    private val monitor: Monitor,
    localization: MessageResolver,
) : LogoutAction {
    override fun logout() {
        monitor.logEvent(Event.LOGOUT_FROM_SERVER)
    }
}
