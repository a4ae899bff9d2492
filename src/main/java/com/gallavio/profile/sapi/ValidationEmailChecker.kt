/*
 * Map step for the send-validation response: it runs throwIfSAPIError and returns the same
 * wrapper, so a raised error fails the Single.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.EmailWrapper
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.net.throwIfSAPIError
import io.reactivex.functions.Function

internal object ValidationEmailChecker : Function<BaseApiWrapper<EmailWrapper>, BaseApiWrapper<EmailWrapper>> {
    override fun apply(it: BaseApiWrapper<EmailWrapper>) = check(it)
    fun check(it: BaseApiWrapper<EmailWrapper>) = it.apply { it.throwIfSAPIError() }
}
