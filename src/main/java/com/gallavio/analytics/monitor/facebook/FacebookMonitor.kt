/*
 * Forwards screen views and events to the Facebook app events logger, turning enum keys and extras
 * into resource strings and a Bundle through AnalyticsBundles. initialize must run before any
 * other call, because the resources, the resolver and the shared logger all read the fields it
 * sets. Screen calls build a fresh logger for the given activity, while plain events go through
 * one lazily created logger tied to the application context. App info and property calls resolve
 * their names and then hand them to logStringProperty.
 */
package com.gallavio.analytics.monitor.facebook

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.monitor.AnalyticsExtras
import com.gallavio.analytics.monitor.Monitor
import com.gallavio.analytics.naming.ActivityNameResolver
import com.gallavio.analytics.naming.AnalyticsBundles
import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtils

class FacebookMonitor : Monitor {
    companion object {
        private const val TAG = "FacebookMonitor"
    }

    private lateinit var appContext: Context
    private lateinit var activityResolver: ActivityNameResolver
    private val appResources: Resources
        get() = appContext.resources

    /**
     * Created from appContext on the first event, so it also depends on initialize having run;
     * every later event reuses this one logger.
     */
    private val _facebookAppEvents: AppEventsLogger by lazy {
        AppEventsLogger.newLogger(appContext)
    }

    /**
     * Any log or set method called before this throws, since appContext and activityResolver are
     * lateinit.
     */
    override fun initialize(context: Context, activityNameResolver: ActivityNameResolver) {
        this.appContext = context
        this.activityResolver = activityNameResolver
    }

    override fun logActivity(activity: Activity, extras: AnalyticsExtras?) {
        // Activities the resolver ignores give null and are not logged at all.
        activityResolver.resolveName(activity)?.let {
            logNamedScreen(activity, it, extras)
        }
    }

    override fun logNamedScreen(activity: Activity, activityName: String, extras: AnalyticsExtras?) {
        val bundle = AnalyticsBundles.toBundle(extras, appResources)
        // Screen names are sent as resolved, without the underscore rewriting that event names
        // get.
        sendEvent(loggerFor(activity), activityName, bundle)
    }

    override fun logScreen(activity: Activity, activityNameKey: ActivityName, extras: AnalyticsExtras?) {
        val bundle = AnalyticsBundles.toBundle(extras, appResources)
        val name = AnalyticsBundles.resolveActivityName(activityNameKey, appResources)
        sendEvent(loggerFor(activity), name, bundle)
    }

    override fun logEvent(event: Event) {
        logEventWithExtras(event, null)
    }

    override fun logEventWithExtras(event: Event, extras: AnalyticsExtras?) {
        val name = AnalyticsBundles.resolveEventName(event, appResources)
        // Order matters: " - " is replaced first so "Share - Photo" becomes "Share_Photo", whereas
        // replacing single spaces first would give "Share___Photo". Any remaining space or hyphen
        // then becomes an underscore, e.g. "Add Item-New" becomes "Add_Item_New".
        val safeName = name.replace(" - ", "_").replace(" ", "_").replace("-", "_")
        val bundle = AnalyticsBundles.toBundle(extras, appResources)
        sendEvent(_facebookAppEvents, safeName, bundle)
    }

    private fun loggerFor(activity: Activity): AppEventsLogger =
        AppEventsLogger.newLogger(activity)

    /**
     * Builds the debug text when get is called rather than at construction.
     */
    private class EventLogMessage(
        private val name: String,
        private val bundle: Bundle
    ) : ValueSupplier<String> {
        override fun get(): String {
            return "Event: name=$name extras=${StringUtils.bundleToString(bundle)}"
        }
    }

    /**
     * Every screen and event passes through here: a debug line first, then the logger call.
     */
    private fun sendEvent(logger: AppEventsLogger, name: String, bundle: Bundle) {
        AppLogger.debug(TAG, EventLogMessage(name, bundle))
        logger.logEvent(name, bundle)
    }

    private fun logStringProperty(
        logger: AppEventsLogger,
        key: String,
        value: String
    ) {
        // Properties are not sent to Facebook.
    }

    override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) {
        setAppInfoText(key, AnalyticsBundles.resolveAppInfoValueName(value, appResources))
    }

    override fun setAppInfoText(key: AppInfoKey, value: String) {
        logStringProperty(
            _facebookAppEvents,
            AnalyticsBundles.resolveAppInfoKeyName(key, appResources),
            value
        )
    }

    override fun setProperty(key: String, value: String) {
        logStringProperty(_facebookAppEvents, key, value)
    }
}
