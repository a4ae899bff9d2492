/*
 * Reduces the wrapped root folder reply to its data folders list. This is the only mapping step in
 * listAllFolders.
 */
package com.gallavio.folder.sapi

import com.gallavio.folder.model.Folder
import com.gallavio.folder.model.FolderWrapper
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.functions.Function

internal object RootFolderListExtractor : Function<BaseApiWrapper<FolderWrapper>, List<Folder>> {
    override fun apply(response: BaseApiWrapper<FolderWrapper>): List<Folder> {
        return response.data.folders
    }
}
