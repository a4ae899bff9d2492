/*
 * Runs throwIfSAPIError on the wrapped reply of shareLinkWithPermissions inside an Rx map. Any
 * exception it throws fails the stream before SaveLinkWithOptionsUrlExtractor runs.
 */
package com.gallavio.folder.sapi

import com.gallavio.folder.model.CreateLinkToFolderResponse
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.net.throwIfSAPIError
import io.reactivex.functions.Function

internal object SaveLinkWithOptionsCheck :
    Function<BaseApiWrapper<CreateLinkToFolderResponse>, BaseApiWrapper<CreateLinkToFolderResponse>> {
    override fun apply(response: BaseApiWrapper<CreateLinkToFolderResponse>): BaseApiWrapper<CreateLinkToFolderResponse> {
        return response.apply {
            throwIfSAPIError()
        }
    }
}
