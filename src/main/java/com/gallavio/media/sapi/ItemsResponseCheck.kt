/*
 * In hasItems it runs before HasMediaMapper: it calls throwIfSAPIError on the probe response and
 * returns the same wrapper, unchanged.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.net.throwIfSAPIError

import io.reactivex.functions.Function

internal object ItemsResponseCheck : Function<BaseApiWrapper<GetMediaWrapper>, BaseApiWrapper<GetMediaWrapper>> {
    override fun apply(it: BaseApiWrapper<GetMediaWrapper>): BaseApiWrapper<GetMediaWrapper> {
        it.throwIfSAPIError()
        return it
    }
}
