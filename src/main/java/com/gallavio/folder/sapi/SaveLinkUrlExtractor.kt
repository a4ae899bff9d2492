/*
 * Reduces a wrapped save-link reply to its data url. saveLink calls it only after SaveLinkCheck
 * has passed.
 */
package com.gallavio.folder.sapi

import com.gallavio.folder.model.CreateLinkToFolderResponse
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.functions.Function

internal object SaveLinkUrlExtractor :
    Function<BaseApiWrapper<CreateLinkToFolderResponse>, String> {
    override fun apply(response: BaseApiWrapper<CreateLinkToFolderResponse>): String {
        return response.data.url
    }
}
