/*
 * Calls throwIfSAPIError on a POST twins response and returns the same wrapper, so
 * TwinsIdsExtractor runs only after that call returns.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.GetTwinsWrapper
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.net.throwIfSAPIError

import io.reactivex.functions.Function

internal object TwinsResponseCheck: Function<BaseApiWrapper<GetTwinsWrapper>, BaseApiWrapper<GetTwinsWrapper>> {
    override fun apply(it: BaseApiWrapper<GetTwinsWrapper>): BaseApiWrapper<GetTwinsWrapper> {
        it.throwIfSAPIError()
        return it
    }
}
