package com.gallavio.folders.ui

import com.gallavio.folders.FoldersViewRepository.ItemEntry as Item

/**
 * Per-file checks for whether selection and the open, share and delete actions are allowed.
 */
interface FileItemActions {
    fun isFileSelectable(entry: Item): Boolean
    fun canOpenFile(entry: Item): Boolean
    fun canShareFile(entry: Item): Boolean
    fun canDeleteFile(entry: Item): Boolean
}
