/*
 * Checks a create-folder reply. If its error field is set, it throws SAPIException with that
 * error's code and message, which Rx delivers as onError. Otherwise it returns the reply
 * unchanged.
 */
package com.gallavio.folder.sapi

import com.gallavio.folder.model.CreateFolderResponse
import com.gallavio.sapi.SAPIException
import io.reactivex.functions.Function

internal object CreateFolderCheck : Function<CreateFolderResponse, CreateFolderResponse> {
    override fun apply(response: CreateFolderResponse): CreateFolderResponse {
        return response.apply {
            if (error != null) {
                // throw the SAPI error
                throw SAPIException(error.code, error.message)
            }
        }
    }
}
