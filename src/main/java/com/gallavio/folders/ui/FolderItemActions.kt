package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.FolderEntry

/**
 * Handlers of the folder entry menu; each returns whether the menu item was handled.
 */
interface FolderItemActions {
    fun isLinkSharingEnabled(): Boolean
    fun onRenameFolder(entry: FolderEntry): Boolean
    fun onShareLinkWithPermissions(entry: FolderEntry, editing: Boolean): Boolean
    fun onDeleteLink(entry: FolderEntry): Boolean
    fun onShareLink(entry: FolderEntry): Boolean
    fun onDeleteFolder(entry: FolderEntry): Boolean
}
