/*
 * Turns an activity instance into a screen name: ignored classes give null, explicitly mapped
 * classes give their resource string, and all others fall back to a name derived from the class.
 */
package com.gallavio.analytics.naming

import android.app.Activity
import android.content.res.Resources
import com.gallavio.analytics.constants.ActivityName

class ActivityNameResolver(
    private val resources: Resources
) {
    private val activityNames: MutableMap<Class<out Activity>, ActivityName> = LinkedHashMap()
    private val ignoredActivities: MutableList<Class<out Activity>> = ArrayList()

    fun addIgnoredActivity(activity: Class<out Activity>) {
        ignoredActivities.add(activity)
    }

    fun putActivityName(activity: Class<out Activity>, name: ActivityName) {
        activityNames[activity] = name
    }

    fun resolveName(activity: Activity): String? {
        // Lookups match the exact runtime class, so a subclass of a registered activity is not
        // covered; the ignore check wins over a mapping.
        if (ignoredActivities.contains(activity.javaClass)) {
            return null
        }

        return activityNames[activity.javaClass]?.let {
            AnalyticsBundles.resolveActivityName(it, resources)
        } ?: stripActivitySuffix(activity.javaClass).replace("Android", "")
    }

    /**
     * Example: "AndroidPhotoActivity" becomes "AndroidPhoto", then the caller removes every
     * "Android" to give "Photo"; a class named just "Activity" is kept whole.
     */
    private fun stripActivitySuffix(activity: Class<*>): String =
        activity.simpleName.let {
            if (it.endsWith("Activity") && it.length > "Activity".length) {
                it.substring(0, it.length - "Activity".length)
            } else {
                it
            }
        }
}
