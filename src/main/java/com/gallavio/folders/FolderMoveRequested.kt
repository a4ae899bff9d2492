package com.gallavio.folders

/**
 * Carries the guid of the folder to move.
 */
class FolderMoveRequested(val folderGuid: String) : FolderEvent()
