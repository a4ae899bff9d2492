package com.gallavio.analytics

import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.monitor.AnalyticsExtras

/**
 * Static entry for code that has no monitor at hand: each event goes to the registry's monitor,
 * which fans it out to the provider monitors while analytics is enabled.
 */
object AnalyticsTracker {

    @JvmStatic
    @JvmOverloads
    fun track(event: Event, extras: AnalyticsExtras? = null) {
        AnalyticsRegistry.monitor.logEventWithExtras(event, extras)
    }
}
