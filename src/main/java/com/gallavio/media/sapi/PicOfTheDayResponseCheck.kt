/*
 * Calls throwIfSAPIError on the picture-of-the-day response and passes on the same wrapper, so in
 * getPicOfTheDay extraction runs only after that call returns.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.net.throwIfSAPIError

import io.reactivex.functions.Function

internal object PicOfTheDayResponseCheck: Function<BaseApiWrapper<GetMediaWrapper>, BaseApiWrapper<GetMediaWrapper>> {
    override fun apply(it: BaseApiWrapper<GetMediaWrapper>): BaseApiWrapper<GetMediaWrapper> {
        it.throwIfSAPIError()
        return it
    }
}
