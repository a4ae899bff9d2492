package com.gallavio.folders.securelinks

import com.gallavio.client.controller.FeaturesHelper
import com.gallavio.client.controller.ServerCaps
import com.gallavio.dal.userfeature.FeatureRepository
import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.features.model.Feature

internal class SecureLinksStatusImpl(
    private val userFeatureRepository: FeatureRepository,
    private val featureHelper: FeaturesHelper
) : SecureLinksStatus {

    override fun isActive(): Boolean {
        // An unavailable feature is never active, whatever its stored status.
        isAvailable().takeIf { it }
            ?: return false
        // Reached only when the feature is present, because availability requires it, so get does
        // not fail here.
        return userFeatureRepository.findFeature(UserFeature.SECURELINKS).get().status == Feature.Status.ACTIVE
    }

    /**
     * The SecureLink feature is available to the user if [ServerCaps.Feature.FOLDER_PERMISSIONS] is supported,
     * the feature is present and its [Feature.Status] is different from [Feature.Status.NOTACTIVATABLE]
     * @return true if SecureLinks is available
     */
    override fun isAvailable(): Boolean {
        when {
            // Without folder permissions support on the server the user feature is not consulted.
            !featureHelper.checkFeature(ServerCaps.Feature.FOLDER_PERMISSIONS) -> return false
            userFeatureRepository.findFeature(UserFeature.SECURELINKS).isPresent ->
                userFeatureRepository.findFeature(UserFeature.SECURELINKS).get().status.also {
                    return it != Feature.Status.NOTACTIVATABLE }
            else -> return false
        }
    }
}
