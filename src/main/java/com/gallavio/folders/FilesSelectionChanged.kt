package com.gallavio.folders

/**
 * selectAll travels alongside the explicit set of selected guids.
 */
class FilesSelectionChanged(val filesGuid: Set<String>, val selectAll: Boolean) : FolderEvent()
