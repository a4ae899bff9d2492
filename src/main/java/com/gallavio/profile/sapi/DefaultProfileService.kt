/*
 * Implements ProfileService over the same ProfileSapi. Each method sends one request and lets a
 * checker pass the response wrapper through throwIfSAPIError. It then extracts the payload: either
 * the whole properties wrapper or the user profile.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.PropertiesRequestWrapper
import com.gallavio.profile.model.PropertiesWrapper
import com.gallavio.profile.model.UserProfile
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.client.ServiceFactory
import io.reactivex.Single

class DefaultProfileService(restProvider: ServiceFactory) : ProfileService {

    private val profileSapi = restProvider.createService(ProfileSapi::class.java)

    override fun getProperties(properties: List<String>): Single<PropertiesWrapper> =
        profileSapi.getProperties(BaseApiWrapper(PropertiesRequestWrapper(properties)))
            .map(PropertiesChecker)
            .map(PropertiesExtractor)

    override fun getUserProfile(): Single<UserProfile> =
        profileSapi.getUserProfile()
            .map(UserProfileChecker)
            .map(UserProfileExtractor)
}
