/*
 * The interface every analytics provider implements and CompositeMonitor fans out to. initialize
 * is expected to run before the logging and app-info methods, and the extras parameters may be
 * null.
 */
package com.gallavio.analytics.monitor

import android.app.Activity
import android.content.Context
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.naming.ActivityNameResolver

interface Monitor {
    fun initialize(appContext: Context, activityResolver: ActivityNameResolver)

    fun logActivity(activity: Activity, extras: AnalyticsExtras?)

    /**
     * Takes a free-form screen name, while logScreen takes the ActivityName constant.
     */
    fun logNamedScreen(activity: Activity, activityName: String, extras : AnalyticsExtras?)

    fun logScreen(activity: Activity, activityName: ActivityName, extras: AnalyticsExtras?)

    fun setAppInfo(key: AppInfoKey, value: AppInfoValue)

    /**
     * Text variant of setAppInfo for values that have no AppInfoValue constant.
     */
    fun setAppInfoText(key: AppInfoKey, value: String)

    fun logEvent(event: Event)

    fun logEventWithExtras(event: Event, extras: AnalyticsExtras?)

    fun setProperty(key: String, value: String)
}
