/*
 * Runs throwIfSAPIError on the wrapped delete-links reply inside an Rx map, so any exception it
 * throws fails the stream. Otherwise it passes the same wrapper on.
 */
package com.gallavio.folder.sapi

import com.gallavio.folder.model.FolderDeleteLinksResponse
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.net.throwIfSAPIError
import io.reactivex.functions.Function

internal object DeleteLinksCheck :
    Function<BaseApiWrapper<FolderDeleteLinksResponse>, BaseApiWrapper<FolderDeleteLinksResponse>> {
    override fun apply(response: BaseApiWrapper<FolderDeleteLinksResponse>): BaseApiWrapper<FolderDeleteLinksResponse> {
        return response.apply {
            throwIfSAPIError()
        }
    }
}
