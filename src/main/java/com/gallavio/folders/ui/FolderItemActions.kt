package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.FolderEntry

/**
 * Per-folder selection state and action permissions. setFolderSelected returns a Boolean result to
 * its caller.
 */
interface FolderItemActions {
    fun isSelectionEnabled(): Boolean
    fun isFolderSelected(entry: FolderEntry): Boolean
    fun setFolderSelected(entry: FolderEntry, selected: Boolean): Boolean
    fun canOpenFolder(entry: FolderEntry): Boolean
    fun canShareFolder(entry: FolderEntry): Boolean
    fun canDeleteFolder(entry: FolderEntry): Boolean
}
