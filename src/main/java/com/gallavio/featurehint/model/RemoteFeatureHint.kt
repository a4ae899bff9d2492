/*
 * Wraps an optional FeatureHint under the JSON key feature.
 */
package com.gallavio.featurehint.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class RemoteFeatureHint(@SerializedName("feature") val feature: FeatureHint?) : Serializable
