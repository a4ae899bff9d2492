/*
 * Runs throwIfSAPIError on the wrapped get-links reply inside an Rx map. Any exception it throws
 * fails the stream; otherwise the same wrapper is returned.
 */
package com.gallavio.folder.sapi

import com.gallavio.folder.model.FolderGetLinksResponse
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.net.throwIfSAPIError
import io.reactivex.functions.Function

internal object GetLinksCheck :
    Function<BaseApiWrapper<FolderGetLinksResponse>, BaseApiWrapper<FolderGetLinksResponse>> {
    override fun apply(response: BaseApiWrapper<FolderGetLinksResponse>): BaseApiWrapper<FolderGetLinksResponse> {
        return response.apply {
            throwIfSAPIError()
        }
    }
}
