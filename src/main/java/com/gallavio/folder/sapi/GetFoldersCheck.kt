/*
 * Runs throwIfSAPIError on the wrapped get-folders reply inside an Rx map, failing the stream on
 * any exception it throws.
 */
package com.gallavio.folder.sapi

import com.gallavio.folder.model.FolderWrapper
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.net.throwIfSAPIError
import io.reactivex.functions.Function

internal object GetFoldersCheck :
    Function<BaseApiWrapper<FolderWrapper>, BaseApiWrapper<FolderWrapper>> {
    override fun apply(response: BaseApiWrapper<FolderWrapper>): BaseApiWrapper<FolderWrapper> {
        return response.apply {
            throwIfSAPIError()
        }
    }
}
