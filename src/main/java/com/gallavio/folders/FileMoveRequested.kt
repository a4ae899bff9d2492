package com.gallavio.folders

/**
 * Carries the guid of the single file to move.
 */
class FileMoveRequested(val fileGuid: String) : FolderEvent()
