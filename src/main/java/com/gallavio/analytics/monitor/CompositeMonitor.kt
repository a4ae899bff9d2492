/*
 * Sends every Monitor call to a list of monitors, so callers work with one Monitor while several
 * providers receive the data. initialize goes to all monitors. Every logging and app-info call
 * goes only to the list that ActiveMonitors gives back, and that list is empty while analytics is
 * turned off in SaverPreferences. Calls happen in list order on the calling thread. An exception
 * from one monitor propagates and skips the monitors after it.
 */
package com.gallavio.analytics.monitor

import android.app.Activity
import android.content.Context
import com.gallavio.analytics.SaverPreferences
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.naming.ActivityNameResolver

class CompositeMonitor(monitors: List<Monitor>, preferences: SaverPreferences) : Monitor {

    /**
     * The enabled check is deferred to enabledMonitors, so changing the preference takes effect on
     * the next call without rebuilding this object.
     */
    private val activeMonitors = ActiveMonitors(monitors, preferences)

    /**
     * This ignores the enabled flag, so every monitor is set up even when analytics starts out
     * turned off and can later be turned on.
     */
    override fun initialize(appContext: Context, activityResolver: ActivityNameResolver) {
        activeMonitors.monitors.forEach { monitor ->
            monitor.initialize(appContext, activityResolver)
        }
    }

    /**
     * While analytics is disabled this loop runs zero times and the call is dropped, not queued
     * for later.
     */
    override fun logActivity(activity: Activity, extras: AnalyticsExtras?) {
        activeMonitors.enabledMonitors.forEach { monitor ->
            monitor.logActivity(activity, extras)
        }
    }

    override fun logNamedScreen(activity: Activity, activityName: String, extras: AnalyticsExtras?) {
        activeMonitors.enabledMonitors.forEach { monitor ->
            monitor.logNamedScreen(activity, activityName, extras)
        }
    }

    override fun logScreen(activity: Activity, activityName: ActivityName, extras: AnalyticsExtras?) {
        activeMonitors.enabledMonitors.forEach { monitor ->
            monitor.logScreen(activity, activityName, extras)
        }
    }

    override fun logEvent(event: Event) {
        activeMonitors.enabledMonitors.forEach { monitor ->
            monitor.logEvent(event)
        }
    }

    override fun logEventWithExtras(event: Event, extras: AnalyticsExtras?) {
        activeMonitors.enabledMonitors.forEach { monitor ->
            monitor.logEventWithExtras(event, extras)
        }
    }

    override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) {
        activeMonitors.enabledMonitors.forEach { monitor ->
            monitor.setAppInfo(key, value)
        }
    }

    override fun setAppInfoText(key: AppInfoKey, value: String) {
        activeMonitors.enabledMonitors.forEach { monitor ->
            monitor.setAppInfoText(key, value)
        }
    }

    override fun setProperty(key: String, value: String) {
        activeMonitors.enabledMonitors.forEach { monitor ->
            monitor.setProperty(key, value)
        }
    }





    /**
     * The preference is read again on each access of enabledMonitors, so the result reflects the
     * current setting.
     */
    inner class ActiveMonitors(
        val monitors: List<Monitor>,
        private val preferences: SaverPreferences
    ) {
        // Empty while analytics is disabled in the preferences
        val enabledMonitors: List<Monitor>
            get() = if (preferences.isEnabled) monitors else ArrayList()
    }
}
