/*
 * Holds a named feature hint with a start and end date, read from JSON, and derives its trigger
 * type and whether it is active now.
 */
package com.gallavio.featurehint.model

import com.gallavio.client.controller.NotificationTriggerFactory
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date
import org.joda.time.DateTime

/**
 * Model class for holding feature hint parameters
 */
class FeatureHint(@SerializedName("startDate") val startDate: Date, @SerializedName("endDate") val endDate: Date, @SerializedName("name") val name: String) : Serializable {
  /**
   * Computed again on every read by passing name to NotificationTriggerFactory.fromKey.
   */
  val featureType: NotificationTriggerFactory.Type get() {
    return NotificationTriggerFactory.fromKey(name)
  }

  val isActive: Boolean get() {
    val currentDate = DateTime.now().toDate()
    // Both bounds are inclusive, so the hint is active at exactly startDate and at exactly
    // endDate.
    return currentDate.compareTo(startDate) >= 0 && currentDate.compareTo(endDate) <= 0
  }
}
