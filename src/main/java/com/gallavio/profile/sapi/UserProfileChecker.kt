/*
 * Map step used by getUserProfile: it runs throwIfSAPIError on the profile response and returns
 * the same wrapper, so UserProfileExtractor only sees responses that got past it.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.UserProfileWrapper
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.net.throwIfSAPIError
import io.reactivex.functions.Function

internal object UserProfileChecker : Function<BaseApiWrapper<UserProfileWrapper>, BaseApiWrapper<UserProfileWrapper>> {
    override fun apply(it: BaseApiWrapper<UserProfileWrapper>) = check(it)
    fun check(it: BaseApiWrapper<UserProfileWrapper>) = it.apply { it.throwIfSAPIError() }
}
