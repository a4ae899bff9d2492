/*
 * Unwraps a checked profile response down to data.user, the UserProfile that
 * DefaultProfileService.getUserProfile emits.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.UserProfile
import com.gallavio.profile.model.UserProfileWrapper
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.functions.Function

internal object UserProfileExtractor : Function<BaseApiWrapper<UserProfileWrapper>, UserProfile> {
    override fun apply(it: BaseApiWrapper<UserProfileWrapper>) = it.data.user
}
