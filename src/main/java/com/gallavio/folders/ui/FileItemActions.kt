package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.ItemEntry as Item

/**
 * Handlers of the file entry menu; each returns whether the menu item was handled.
 */
interface FileItemActions {
    fun onRemoveFromFolder(entry: Item): Boolean
    fun onMoveToFolder(entry: Item): Boolean
    fun onDeleteFile(entry: Item): Boolean
    fun onDownloadFile(entry: Item): Boolean
}
