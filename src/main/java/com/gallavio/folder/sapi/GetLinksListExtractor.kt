/*
 * Builds the caller's link list by calling createCursorList on the reply data. getLinks runs it
 * only after GetLinksCheck.
 */
package com.gallavio.folder.sapi

import com.gallavio.folder.model.FolderGetLinksResponse
import com.gallavio.folder.model.FolderLink
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.functions.Function

internal object GetLinksListExtractor :
    Function<BaseApiWrapper<FolderGetLinksResponse>, List<FolderLink>> {
    override fun apply(response: BaseApiWrapper<FolderGetLinksResponse>): List<FolderLink> {
        return response.data.createCursorList()
    }
}
