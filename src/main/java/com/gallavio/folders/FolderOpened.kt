package com.gallavio.folders

/**
 * Carries the guid of the folder that was opened.
 */
class FolderOpened(val folderGuid: String) : FolderEvent()
