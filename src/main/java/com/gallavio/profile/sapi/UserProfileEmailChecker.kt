/*
 * Map step for the e-mail list read: it runs throwIfSAPIError on the profile response and returns
 * that same wrapper, so errors surface before the list is looked up.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.UserProfileWrapper
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.net.throwIfSAPIError
import io.reactivex.functions.Function

internal object UserProfileEmailChecker : Function<BaseApiWrapper<UserProfileWrapper>, BaseApiWrapper<UserProfileWrapper>> {
    override fun apply(it: BaseApiWrapper<UserProfileWrapper>) = check(it)
    fun check(it: BaseApiWrapper<UserProfileWrapper>) = it.apply { it.throwIfSAPIError() }
}
