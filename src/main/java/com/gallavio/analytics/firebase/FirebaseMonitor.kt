/*
 * Forwards the app's analytics calls to Firebase Analytics. Screens and events become logEvent
 * calls with a Bundle of extras, and app info and properties become user properties. Screen
 * methods get the FirebaseAnalytics instance from the activity passed in, while events and
 * properties get it from the stored application context. In each case a null instance means the
 * call does nothing. initialize must run before anything else, because the context and resolver
 * are lateinit.
 */
package com.gallavio.analytics.firebase

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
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
import com.google.firebase.analytics.FirebaseAnalytics

/** A [Monitor] that logs Event, property, and screen data to Firebase. */
internal class FirebaseMonitor : Monitor {
  private lateinit var appContext: Context
  private lateinit var activityResolver: ActivityNameResolver

  private val resources: Resources
    get() = appContext.resources

  /**
   * Looked up again on every access and declared nullable; each caller skips its work when it is
   * null.
   */
  private val firebaseAnalytics: FirebaseAnalytics?
    get() = FirebaseAnalytics.getInstance(appContext)
  
  /**
   * Uses the activity itself as the context, unlike firebaseAnalytics, which uses appContext.
   */
  private fun getFirebaseForActivity(activity: Activity): FirebaseAnalytics? {
    return FirebaseAnalytics.getInstance(activity)
  }

  override fun initialize(appContext: Context, activityResolver: ActivityNameResolver) {
    this.appContext = appContext
    this.activityResolver = activityResolver
  }

  override fun logActivity(activity: Activity, extras: AnalyticsExtras?) {
    val name = activityResolver.resolveName(activity) ?: return
    logNamedScreen(activity, name, extras)
  }

  override fun logNamedScreen(activity: Activity, activityName: String, extras: AnalyticsExtras?) {
    // The bundle is built before the instance check, so extras are resolved even when nothing is
    // sent.
    val bundle = AnalyticsBundles.toBundle(extras, resources)
    getFirebaseForActivity(activity)?.let {
      sendEvent(
        it,
        activityName,
        bundle,
      )
    }
  }

  override fun logScreen(activity: Activity, activityName: ActivityName, extras: AnalyticsExtras?) {
    val bundle = AnalyticsBundles.toBundle(extras, resources)
    getFirebaseForActivity(activity)?.let {
      sendEvent(
        it,
        AnalyticsBundles.resolveActivityName(activityName, resources),
        bundle,
      )
    }
  }

  override fun logEvent(event: Event) {
    logEventWithExtras(event, null)
  }

  override fun logEventWithExtras(event: Event, extras: AnalyticsExtras?) {
    // Names are normalised as in the AppsFlyer and Swrve monitors. " - " is replaced first, then
    // single spaces, then bare dashes, so "Log In - Done" ends as "Log_In_Done".
    val name = AnalyticsBundles.resolveEventName(event, resources) .replace(" - ", "_") .replace(" ",
        "_") .replace("-", "_")
    val bundle = AnalyticsBundles.toBundle(extras, resources)
    firebaseAnalytics?.let {
      sendEvent(
        it,
        name,
        bundle,
      )
    }
  }
  
  override fun setAppInfo(key: AppInfoKey, value: AppInfoValue) {
    setAppInfoText(key, AnalyticsBundles.resolveAppInfoValueName(value, resources))
  }
  
  override fun setAppInfoText(key: AppInfoKey, value: String) {
    firebaseAnalytics?.let {
      setUserProperty(
        it,
        AnalyticsBundles.resolveAppInfoKeyName(key, resources),
        value,
      )
    }
  }

  override fun setProperty(key: String, value: String) {
    firebaseAnalytics?.let { setUserProperty(it, key, value) }
  }
  
  /**
   * Takes the instance as a parameter so that the screen and event paths can each pass the
   * instance they obtained in their own way.
   */
  private fun sendEvent(firebaseAnalytics: FirebaseAnalytics, name: String, extras: Bundle) {
    AppLogger.debug(TAG, EventMessage(name, extras))
    return firebaseAnalytics.logEvent(name, extras)
  }

  private fun setUserProperty(firebaseAnalytics: FirebaseAnalytics, key: String, value: String) {
    AppLogger.debug(TAG, UserPropertyMessage(key, value))
    return firebaseAnalytics.setUserProperty(key, value)
  }

  private class UserPropertyMessage(private val key: String, private val value: String) :
    ValueSupplier<String> {
    override fun get(): String = "User property: key=$key value=$value"
  }

  /**
   * Holds the Bundle itself and formats it with StringUtils.bundleToString only when get() is
   * called.
   */
  private class EventMessage(private val name: String, private val extras: Bundle) :
    ValueSupplier<String> {
    override fun get(): String = "Event: name=$name extras=${StringUtils.bundleToString(extras)}"
  }

  companion object {
    private const val TAG = "FirebaseMonitor"
  }
}
