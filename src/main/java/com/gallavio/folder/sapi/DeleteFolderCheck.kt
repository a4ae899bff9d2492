/*
 * Checks a single-folder delete reply. If its error field is set, it throws SAPIException with
 * that error's code and message, failing the Rx chain. Otherwise it returns the reply unchanged.
 */
package com.gallavio.folder.sapi

import com.gallavio.folder.model.DeleteFolderResponse
import com.gallavio.sapi.SAPIException
import io.reactivex.functions.Function

internal object DeleteFolderCheck : Function<DeleteFolderResponse, DeleteFolderResponse> {
    override fun apply(response: DeleteFolderResponse): DeleteFolderResponse {
        return response.apply {
            if (error != null) {
                // throw the SAPI error
                throw SAPIException(error.code, error.message)
            }
        }
    }
}
