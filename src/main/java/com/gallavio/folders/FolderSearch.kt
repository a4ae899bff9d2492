/*
 * Searches for folders that match a query under the given folder guid, and emits the matching item
 * entries once.
 */
package com.gallavio.folders

import com.gallavio.folders.FoldersViewRepository.ItemEntry
import io.reactivex.Single

interface FolderSearch {
    fun searchFolders(searchQuery: String, folderGuid: String): Single<List<FoldersViewRepository.ItemEntry>>

    /**
     * A no-op implementation: every query succeeds at once with an empty list.
     */
    object EmptyFolderSearch : FolderSearch {
        override fun searchFolders(searchQuery: String, folderGuid: String): Single<List<FoldersViewRepository.ItemEntry>> =
                Single.just(emptyList())
    }
}
