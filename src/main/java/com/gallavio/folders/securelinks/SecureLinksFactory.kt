/*
 * Builds the SecureLinksStatus implementation from a feature repository and a feature helper.
 */
package com.gallavio.folders.securelinks

import com.gallavio.client.controller.FeaturesHelper
import com.gallavio.dal.userfeature.FeatureRepository

fun create(userFeatureRepository: FeatureRepository, featureHelper: FeaturesHelper): SecureLinksStatus {
    return SecureLinksStatusImpl(userFeatureRepository, featureHelper)
}
