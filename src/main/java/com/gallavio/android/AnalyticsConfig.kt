/*
 * Sets up the app's analytics once at startup: initAnalytics reads boolean and integer resources
 * from the given Context and passes a provider list, a PrefsKeyValueStore and an integer resource
 * to AnalyticsRegistry.initialize. It then fills the registry's ActivityNameResolver in two passes
 * on the same resolver: first the activities passed to addIgnoredActivity, then the
 * activity-to-ActivityName pairs. The resolver is read from AnalyticsRegistry, so both passes run
 * only after initialize has returned. All state lives in AnalyticsRegistry; the companion object
 * keeps none of its own.
 */
package com.gallavio.android

import android.content.Context
import android.content.res.Resources

import bd.com.robi.mydrive.R

import com.gallavio.analytics.AnalyticsProvider
import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.naming.ActivityNameResolver
import com.gallavio.android.activities.AndroidAlbumView
import com.gallavio.android.activities.AndroidDebugToolScreen
import com.gallavio.android.activities.AndroidEditableLabelView
import com.gallavio.android.activities.AndroidHomeScreen
import com.gallavio.android.activities.AndroidMainScreen
import com.gallavio.android.activities.AndroidOpenCollectionScreen
import com.gallavio.android.activities.AndroidOpenTrackScreen
import com.gallavio.android.activities.AndroidPickItemsFromSource
import com.gallavio.android.activities.AndroidReceiveShare
import com.gallavio.android.activities.AndroidSaveToScreen
import com.gallavio.android.activities.AndroidSecureStuffScreen
import com.gallavio.android.activities.AndroidSignupScreen
import com.gallavio.android.activities.AndroidSourceFilteredView
import com.gallavio.android.activities.AndroidSplashScreen
import com.gallavio.android.activities.ExpandPhoneActivity
import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity
import com.gallavio.android.activities.PicOfTheDayItemPreviewerScreen
import com.gallavio.android.activities.ResetActivity
import com.gallavio.android.activities.SharedLabelScreen
import com.gallavio.android.activities.SimpleEditProfileActivity
import com.gallavio.android.activities.TrackPlaybackQuestion
import com.gallavio.picoftheday.ui.POTDPreviewActivity

import app.store.PrefsKeyValueStore

class AnalyticsConfig {
    companion object {

        /**
         * Resources are read once from this Context and reused for both the provider flags and the
         * integer passed as accountId.
         */
        fun initAnalytics(appContext: Context) {

            val resources = appContext.resources

            // The provider list is computed before this call, so changing any monitor_* boolean
            // resource changes which providers the registry receives; accountId is the integer
            // resource value, passed on unchanged.
            AnalyticsRegistry.initialize(
                context = appContext,
                providers = getEnabledProviders(resources),
                userPreferences = PrefsKeyValueStore(appContext),
                accountId = resources.getInteger(R.integer.analytics_saver_status_default)
            )

            // Ignored activities are registered first and named ones second; both passes act on
            // the resolver instance that the registry exposes after initialization.
            registerPlainActivities(AnalyticsRegistry.activityResolver)
            registerNamedActivities(AnalyticsRegistry.activityResolver)
        }


        @Suppress("ComplexMethod")
        private fun registerPlainActivities(resolver: ActivityNameResolver) {
            // run makes the resolver the receiver, so each addIgnoredActivity call below targets
            // it; none of these seven classes gets an ActivityName mapping in this file.
            resolver.run {
                addIgnoredActivity(AndroidOpenTrackScreen::class.java)
                addIgnoredActivity(AndroidMainScreen::class.java)
                addIgnoredActivity(AndroidDebugToolScreen::class.java)
                addIgnoredActivity(AndroidSplashScreen::class.java)
                addIgnoredActivity(AndroidHomeScreen::class.java)
                addIgnoredActivity(SimpleEditProfileActivity::class.java)
                addIgnoredActivity(TrackPlaybackQuestion::class.java)
            }
        }

        @Suppress("ComplexMethod")
        private fun registerNamedActivities(resolver: ActivityNameResolver) {
            // Each putActivityName pairs one activity class with one ActivityName, and several
            // classes share a name; for example, AndroidAlbumView and AndroidEditableLabelView are
            // both mapped to AlbumScreen.
            resolver.run {
                putActivityName(AndroidSignupScreen::class.java, ActivityName.SignUpScreen)
                putActivityName(ResetActivity::class.java, ActivityName.ResetActivity)

                putActivityName(
                    AndroidSaveToScreen::class.java,
                    ActivityName.SaveToScreen
                )

                putActivityName(
                    IntroduceYourselfEditProfileActivity::class.java,
                    ActivityName.IntroduceYourselfEditProfileActivity
                )

                putActivityName(AndroidReceiveShare::class.java, ActivityName.ReceiveShare)
                putActivityName(ExpandPhoneActivity::class.java, ActivityName.ExpandPhoneActivity)
                putActivityName(AndroidSecureStuffScreen::class.java, ActivityName.ThisDeviceScreen)
                putActivityName(AndroidAlbumView::class.java, ActivityName.AlbumScreen)
                putActivityName(AndroidEditableLabelView::class.java, ActivityName.AlbumScreen)
                putActivityName(AndroidSourceFilteredView::class.java, ActivityName.GalleryScreen)
                putActivityName(
                    AndroidOpenCollectionScreen::class.java,
                    ActivityName.OpenCollectionScreen
                )
                putActivityName(SharedLabelScreen::class.java, ActivityName.SharedScreen)
                putActivityName(AndroidPickItemsFromSource::class.java, ActivityName.PickItemsFromSource)

                // POTD
                putActivityName(POTDPreviewActivity::class.java, ActivityName.POTDPreviewScreen)
                // This second class also maps to POTDPreviewScreen, so both preview activities
                // resolve to the same ActivityName as POTDPreviewActivity above.
                putActivityName(
                    PicOfTheDayItemPreviewerScreen::class.java,
                    ActivityName.POTDPreviewScreen
                )
            }
        }

        /**
         * Builds the provider list from resource flags. monitor_enabled acts as a master switch,
         * and only when it is true are the four per-provider flags checked, in the fixed order
         * Firebase, Swrve, AppsFlyer, Facebook. Example: master true, firebase and facebook true,
         * the others false gives [Firebase, Facebook]. If the master flag is false, the list is
         * empty whatever the other flags say. Each call returns a new mutable list.
         */
        private fun getEnabledProviders(resources: Resources): MutableList<AnalyticsProvider> {
            val providers = mutableListOf<AnalyticsProvider>()
            if (resources.getBoolean(R.bool.monitor_enabled)) {
                if (resources.getBoolean(R.bool.monitor_firebase_enabled)) {
                    providers.add(AnalyticsProvider.Firebase)
                }
                if (resources.getBoolean(R.bool.monitor_swrve_enabled)) {
                    providers.add(AnalyticsProvider.Swrve)
                }
                if (resources.getBoolean(R.bool.monitor_appsflyer_enabled)) {
                    providers.add(AnalyticsProvider.AppsFlyer)
                }
                if (resources.getBoolean(R.bool.monitor_facebook_enabled)) {
                    providers.add(AnalyticsProvider.Facebook)
                }
            }
            return providers
        }
    }
}
