/*
 * Checks a multi-folder delete reply. If its error field is set, it throws SAPIException with that
 * error's code and message, failing the Rx chain. A reply with a null error is returned as is.
 */
package com.gallavio.folder.sapi

import com.gallavio.folder.model.DeleteFolderResponse
import com.gallavio.sapi.SAPIException
import io.reactivex.functions.Function

internal object DeleteFoldersCheck : Function<DeleteFolderResponse, DeleteFolderResponse> {
    override fun apply(response: DeleteFolderResponse): DeleteFolderResponse {
        if (response.error != null) {
            // throw the SAPI error
            throw SAPIException(response.error.code, response.error.message)
        }
        return response
    }
}
