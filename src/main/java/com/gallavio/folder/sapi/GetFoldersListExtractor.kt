/*
 * Reduces a wrapped get-folders reply to its data folders list. It runs only after GetFoldersCheck
 * in getFoldersByIds.
 */
package com.gallavio.folder.sapi

import com.gallavio.folder.model.Folder
import com.gallavio.folder.model.FolderWrapper
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.functions.Function

internal object GetFoldersListExtractor : Function<BaseApiWrapper<FolderWrapper>, List<Folder>> {
    override fun apply(response: BaseApiWrapper<FolderWrapper>): List<Folder> {
        return response.data.folders
    }
}
