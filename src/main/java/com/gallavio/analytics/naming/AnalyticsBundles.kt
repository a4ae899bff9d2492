/*
 * Converts analytics enum keys into their localized resource strings and packs extras into a
 * Bundle for the monitors. Each resolve function reads the resId of its enum and looks it up in
 * the given Resources, so the text sent follows the current resource configuration. The source-tag
 * helpers map a small set of known tags to ExtraValue constants and return null for anything else.
 */
package com.gallavio.analytics.naming

import android.content.res.Resources
import android.os.Bundle
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.AppInfoValue
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.analytics.monitor.AnalyticsExtras
import com.gallavio.util.toStringMap

/**
 * All helpers live in the companion and keep no state, so callers use them statically.
 */
class AnalyticsBundles {
    companion object {
        fun resolveEventName(event: Event, resources: Resources): String =
            resources.getString(event.resId)

        fun resolveAppInfoKeyName(key: AppInfoKey, resources: Resources): String =
            resources.getString(key.resId)

        fun resolveAppInfoValueName(value: AppInfoValue, resources: Resources): String =
            resources.getString(value.resId)

        fun resolveExtraKeyName(extra: ExtraKey, resources: Resources): String =
            resources.getString(extra.resId)

        fun resolveExtraValueName(value: ExtraValue, resources: Resources): String =
            resources.getString(value.resId)

        fun resolveActivityName(activity: ActivityName, resources: Resources): String =
            resources.getString(activity.resId)

        /**
         * Maps the "omh" source tag, or a missing one, to "cloud".
         */
        fun normalizeSource(source: String?): String =
            if (source == "omh") "cloud" else (source ?: "cloud")

        /**
         * Only the exact lower-case tags listed match; for example "Music" or "photos" give null.
         */
        fun toNameExtraValue(sourceTag: String): ExtraValue? = when (sourceTag) {
            "music"  -> ExtraValue.NAME_MUSIC
            "files"  -> ExtraValue.NAME_FILES
            "family" -> ExtraValue.NAME_FAMILY
            "gallery" -> ExtraValue.NAME_GALLERY
            else -> null
        }

        fun toItemExtraValue(sourceTag: String): ExtraValue? = when (sourceTag) {
            "music"  -> ExtraValue.ITEM_MUSIC
            "files"  -> ExtraValue.ITEM_FILES
            "family" -> ExtraValue.ITEM_FAMILY
            "gallery" -> ExtraValue.ITEM_GALLERY
            else -> null
        }

        /**
         * A null extras returns the shared Bundle.EMPTY constant rather than a new Bundle.
         */
        fun toBundle(extras: AnalyticsExtras?, resources: Resources): Bundle {
            if (extras == null) {
                return Bundle.EMPTY
            }

            return Bundle().apply {
                // Enum values are written before free strings, so when both resolve to the same
                // key the value from extraStrings replaces the earlier one; within each group a
                // later key with the same resolved text also overwrites.
                extras.extraValues.forEach { (key, value) ->
                    putString(
                        resolveExtraKeyName(key, resources),
                        resolveExtraValueName(value, resources)
                    )
                }

                extras.extraStrings.forEach { (key, value) ->
                    putString(
                        resolveExtraKeyName(key, resources),
                        value
                    )
                }
            }
        }

        // Converts the extras to a map of strings
        fun toStringMap(extras: AnalyticsExtras?, resources: Resources): Map<String, String> =
            toBundle(extras, resources).toStringMap()
    }
}
