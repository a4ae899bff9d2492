/*
 * Calls throwIfSAPIError on a shared-link response and returns the same wrapper, so
 * SharedLinkItemsExtractor in getItemsSharedViaLink runs only after that call returns.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.GetItemsSharedViaLinkSetWrapper
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.net.throwIfSAPIError

import io.reactivex.functions.Function

internal object SharedLinkResponseCheck: Function<BaseApiWrapper<GetItemsSharedViaLinkSetWrapper>, BaseApiWrapper<GetItemsSharedViaLinkSetWrapper>> {
    override fun apply(it: BaseApiWrapper<GetItemsSharedViaLinkSetWrapper>): BaseApiWrapper<GetItemsSharedViaLinkSetWrapper> {
        it.throwIfSAPIError()
        return it
    }
}
