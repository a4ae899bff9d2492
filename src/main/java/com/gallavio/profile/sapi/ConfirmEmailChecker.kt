/*
 * Map step for the confirm-email response: it runs throwIfSAPIError, then returns the same wrapper
 * for ConfirmEmailExtractor to unwrap.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.EmailWrapper
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.net.throwIfSAPIError
import io.reactivex.functions.Function

internal object ConfirmEmailChecker : Function<BaseApiWrapper<EmailWrapper>, BaseApiWrapper<EmailWrapper>> {
    override fun apply(it: BaseApiWrapper<EmailWrapper>) = check(it)
    fun check(it: BaseApiWrapper<EmailWrapper>) = it.apply { it.throwIfSAPIError() }
}
