/*
 * Forwards the app's analytics calls to the AppsFlyer SDK. Screens and events become trackEvent
 * calls, and app info and properties become setAdditionalData calls. Both routes pass through a
 * private helper that writes a debug log first. Login and signup are mapped to AppsFlyer's own
 * event types with a success flag, while every other event carries its extras as a string map.
 * initialize must run first, because the context and resolver are lateinit.
 */
package com.gallavio.analytics.appsflyer

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.analytics.monitor.AnalyticsExtras
import com.gallavio.analytics.monitor.Monitor
import com.gallavio.analytics.naming.ActivityNameResolver
import com.gallavio.analytics.naming.AnalyticsBundles
import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger

/** A [Monitor] that logs Event, property, and screen data to AppsFlyer. */
internal open class AppsFlyerMonitor : Monitor {
  private lateinit var appContext: Context
  private lateinit var activityResolver: ActivityNameResolver

  private val resources: Resources
    get() = appContext.resources

  /**
   * Open so that a subclass can supply another AppsFlyerLib. By default, each access calls
   * AppsFlyerLib.getInstance() again instead of keeping the result.
   */
  open val appsFlyer: AppsFlyerLib
    get() = AppsFlyerLib.getInstance()

  override fun initialize(appContext: Context, activityResolver: ActivityNameResolver) {
    this.appContext = appContext
    this.activityResolver = activityResolver
  }

  override fun logActivity(activity: Activity, extras: AnalyticsExtras?) {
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
    // Only LOGIN and AUTHENTICATION_COMPLETED_SIGNUP get special handling. Every other event is
    // sent under its resolved name with spaces and dashes folded to underscores, so "Sign Up -
    // Start" becomes "Sign Up_Start" and then "Sign_Up_Start". Replacing " - " first keeps it as
    // one underscore instead of three.
    when (event) {
      Event.LOGIN -> {
        // Only the PHASE extra decides what happens. Started is skipped, and successful or failed
        // becomes LOGIN with SUCCESS true or false. Any other phase, including null extras, sends
        // nothing, and no other extras are forwarded.
        val phase = extras?.getValue(ExtraKey.PHASE)
        if (phase == ExtraValue.ACCOUNT_PHASE_STARTED) {
          // Login start is not tracked
          return
        } else if (phase == ExtraValue.ACCOUNT_PHASE_SUCCESSFUL) {
          sendEvent(AFInAppEventType.LOGIN, mapOf(AFInAppEventParameterName.SUCCESS to true))
        } else if (phase == ExtraValue.ACCOUNT_PHASE_FAILED) {
          sendEvent(AFInAppEventType.LOGIN, mapOf(AFInAppEventParameterName.SUCCESS to false))
        }
      }
      // Signup is reported as a completed registration with SUCCESS true, and its extras are
      // dropped.
      Event.AUTHENTICATION_COMPLETED_SIGNUP ->
        sendEvent(
          AFInAppEventType.COMPLETE_REGISTRATION,
          mapOf(AFInAppEventParameterName.SUCCESS to true),
        )
      else ->
        sendEvent(
          AnalyticsBundles.resolveEventName(event, resources).replace(" - ", "_").replace(" ", "_").replace("-", "_"),
          AnalyticsBundles.toStringMap(extras, resources)
        )
    }
  }
  
  override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) {
    setAppInfoText(key, AnalyticsBundles.resolveAppInfoValueName(value, resources))
  }
  
  override fun setAppInfoText(key: AppInfoKey, value: String) {
    putAdditionalData(AnalyticsBundles.resolveAppInfoKeyName(key, resources), value)
  }

  override fun setProperty(key: String, value: String) {
    putAdditionalData(key, value)
  }
  
  /**
   * Every event leaves through here. The debug message is passed as an object, so its text is
   * built only when get() is called.
   */
  private fun sendEvent(name: String, extras: Map<String, Any>) {
    AppLogger.debug(TAG, EventMessage(name, extras))
    return appsFlyer.trackEvent(appContext, name, extras)
  }

  private fun putAdditionalData(key: String, value: String) {
    AppLogger.debug(TAG, UserPropertyMessage(key, value))
    return appsFlyer.setAdditionalData(hashMapOf<String, Any>(key to value))
  }

  private class UserPropertyMessage(private val key: String, private val value: String) :
    ValueSupplier<String> {
    override fun get(): String = "User property: key=$key value=$value"
  }

  private class EventMessage(private val name: String, private val extras: Map<String, Any>) :
    ValueSupplier<String> {
    override fun get(): String = "Event: name=$name extras=$extras"
  }

  companion object {
    private const val TAG = "AppsFlyerMonitor"
  }
}
