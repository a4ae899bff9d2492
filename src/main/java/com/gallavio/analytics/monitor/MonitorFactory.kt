/*
 * Turns an AnalyticsProvider choice into a new, uninitialized Monitor for that provider.
 */
package com.gallavio.analytics.monitor

import com.gallavio.analytics.AnalyticsProvider
import com.gallavio.analytics.appsflyer.AppsFlyerMonitor
import com.gallavio.analytics.firebase.FirebaseMonitor
import com.gallavio.analytics.monitor.facebook.FacebookMonitor
import com.gallavio.analytics.swrve.SwrveMonitor

class MonitorFactory  {
    fun createMonitor(provider: AnalyticsProvider): Monitor {
        // There is no else branch, so this compiles only while every AnalyticsProvider has a
        // branch; adding a provider requires a branch here.
        return when (provider) {
            AnalyticsProvider.Firebase -> FirebaseMonitor()
            AnalyticsProvider.Swrve -> SwrveMonitor()
            AnalyticsProvider.AppsFlyer -> AppsFlyerMonitor()
            AnalyticsProvider.Facebook -> FacebookMonitor()
        }
    }
}
