/*
 * RxJava map step that runs throwIfSAPIError on a properties response and returns that same
 * wrapper, so any error it raises ends the stream.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.PropertiesWrapper
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.net.throwIfSAPIError
import io.reactivex.functions.Function

internal object PropertiesChecker : Function<BaseApiWrapper<PropertiesWrapper>, BaseApiWrapper<PropertiesWrapper>> {
    override fun apply(it: BaseApiWrapper<PropertiesWrapper>) = check(it)
    fun check(it: BaseApiWrapper<PropertiesWrapper>) = it.apply { it.throwIfSAPIError() }
}
