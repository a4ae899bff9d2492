/*
 * Forwards the app's analytics calls to the Swrve SDK through its static SwrveSDK entry points, so
 * there is no instance to look up or hold. Screens and events become SwrveSDK.event calls that
 * carry extras as a string-to-string map. App info and properties become single-entry userUpdate
 * calls. Names and extras are resolved through AnalyticsBundles using the stored context's
 * resources, so initialize must be called before any other method.
 */
package com.gallavio.analytics.swrve

import android.app.Activity
import android.content.Context
import android.content.res.Resources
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
import com.swrve.sdk.SwrveSDK

/** A [Monitor] that logs Event, property, and screen data to Swrve. */
internal class SwrveMonitor : Monitor {
  /**
   * Set only by initialize; reading it earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var appContext: Context
  private lateinit var activityResolver: ActivityNameResolver

  private val resources: Resources
    get() = appContext.resources

  override fun initialize(appContext: Context, activityResolver: ActivityNameResolver) {
    this.appContext = appContext
    this.activityResolver = activityResolver
  }

  override fun logActivity(activity: Activity, extras: AnalyticsExtras?) {
    // Activities that the resolver cannot name give null and are not sent.
    val name = activityResolver.resolveName(activity) ?: return
    logNamedScreen(activity, name, extras)
  }

  override fun logNamedScreen(activity: Activity, activityName: String, extras: AnalyticsExtras?) {
    sendEvent(activityName, AnalyticsBundles.toStringMap(extras, resources))
  }

  override fun logScreen(activity: Activity, activityName: ActivityName, extras: AnalyticsExtras?) {
    sendEvent(
      AnalyticsBundles.resolveActivityName(activityName, resources),
      AnalyticsBundles.toStringMap(extras, resources),
    )
  }

  override fun logEvent(event: Event) {
    logEventWithExtras(event, null)
  }

  override fun logEventWithExtras(event: Event, extras: AnalyticsExtras?) {
    // Every event, including login and signup, is sent under its resolved name with " - ", then
    // spaces, then dashes turned into underscores in that order, so "A - B C" gives "A_B_C".
    sendEvent(
      AnalyticsBundles.resolveEventName(event, resources) .replace(" - ", "_") .replace(" ", "_") .replace("-", "_"),
      AnalyticsBundles.toStringMap(extras, resources),
    )
  }
  
  override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) {
    setAppInfoText(key, AnalyticsBundles.resolveAppInfoValueName(value, resources))
  }
  
  override fun setAppInfoText(key: AppInfoKey, value: String) {
    putUserProperty(
      AnalyticsBundles.resolveAppInfoKeyName(key, resources),
      value,
    )
  }

  override fun setProperty(key: String, value: String) {
    putUserProperty(key, value)
  }
  
  /**
   * Logs a debug message whose text is built only when get() is called, then hands the name and
   * map to SwrveSDK.event. Nothing is returned.
   */
  private fun sendEvent(name: String, extras: Map<String, String>) {
    AppLogger.debug(TAG, EventMessage(name, extras))
    SwrveSDK.event(name, extras)
  }

  /**
   * Each property is wrapped in a new one-entry map, so each call sends one key.
   */
  private fun putUserProperty(key: String, value: String) {
    AppLogger.debug(TAG, UserPropertyMessage(key, value))
    SwrveSDK.userUpdate(mapOf(key to value))
  }

  private class UserPropertyMessage(private val key: String, private val value: String) :
    ValueSupplier<String> {
    override fun get(): String = "User property: key=$key value=$value"
  }

  private class EventMessage(private val name: String, private val extras: Map<String, String>) :
    ValueSupplier<String> {
    override fun get(): String = "Event: name=$name extras=$extras"
  }

  companion object {
    private const val TAG = "SwrveMonitor"
  }
}
