/*
 * Calls throwIfSAPIError on an import response and returns the same wrapper unchanged, so in
 * importPicOfTheDay extraction runs only once that call returns.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.net.throwIfSAPIError

import io.reactivex.functions.Function

internal object ImportPicOfTheDayResponseCheck: Function<BaseApiWrapper<GetMediaWrapper>, BaseApiWrapper<GetMediaWrapper>> {
    override fun apply(it: BaseApiWrapper<GetMediaWrapper>): BaseApiWrapper<GetMediaWrapper> {
        it.throwIfSAPIError()
        return it
    }
}
