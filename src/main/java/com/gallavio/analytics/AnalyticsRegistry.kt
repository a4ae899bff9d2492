/*
 * Builds the process-wide analytics state once and holds it in companion properties: one monitor
 * per requested provider, gathered into a composite monitor, plus a saver-preference wrapper and
 * an activity-name resolver. initialize must run before any of these lateinit properties is read,
 * or Kotlin throws UninitializedPropertyAccessException. Calling it again replaces all three.
 */
package com.gallavio.analytics

import android.content.Context
import android.content.res.Resources
import app.store.KeyValueStore
import com.gallavio.analytics.monitor.CompositeMonitor
import com.gallavio.analytics.monitor.Monitor
import com.gallavio.analytics.monitor.MonitorFactory
import com.gallavio.analytics.naming.ActivityNameResolver

class AnalyticsRegistry {

    companion object {
        lateinit var monitor: Monitor
        lateinit var preferences: SaverPreferences
        lateinit var activityResolver: ActivityNameResolver

        fun initialize(context: Context, providers: List<AnalyticsProvider>, userPreferences: KeyValueStore, accountId: Int) {
            val providerMonitors = mutableListOf<Monitor>()
            // Each provider is passed to a new factory in list order, so a provider listed twice
            // is created twice.
            providers.forEach { provider ->
                providerMonitors.add(MonitorFactory().createMonitor(provider))
            }

            activityResolver = ActivityNameResolver(context.applicationContext.resources)
            preferences = SaverPreferences(userPreferences, accountId)
            monitor = CompositeMonitor(providerMonitors, preferences)
            monitor.initialize(context.applicationContext, activityResolver)
        }
    }
}
