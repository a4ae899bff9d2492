/*
 * Holds the key/value extras attached to a logged event or screen, in two maps keyed by ExtraKey:
 * one for enum values and one for free strings. Value equality and hashing cover both maps.
 */
package com.gallavio.analytics.monitor

import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue

class AnalyticsExtras {

    val extraValues : HashMap<ExtraKey, ExtraValue> = HashMap()
    val extraStrings : HashMap<ExtraKey, String> = HashMap()

    /**
     * Two instances are equal only when both maps hold the same entries; hashCode combines the
     * same two maps, so the two methods stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as AnalyticsExtras

        if (extraValues != other.extraValues) return false
        if (extraStrings != other.extraStrings) return false

        return true
    }

    override fun hashCode(): Int {
        var result = extraValues.hashCode()
        result = 31 * result + extraStrings.hashCode()
        return result
    }


    /**
     * Passing null leaves any existing entry in place, so null can't be used to clear a key; the
     * same holds for setString.
     */
    fun setValue(key: ExtraKey, value: ExtraValue?) {
        if (value != null) extraValues[key] = value
    }
    fun setString(key: ExtraKey, s: String?) {
        if (s != null) extraStrings[key] = s
    }

    // An enum value takes precedence over a plain string stored under the same key
    fun getValue(key : ExtraKey) : Any? {
        return extraValues[key] ?: extraStrings[key]
    }
}
