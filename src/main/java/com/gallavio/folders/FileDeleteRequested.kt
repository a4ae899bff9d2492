package com.gallavio.folders

/**
 * Carries the guid of the single file to move to the trash.
 */
class FileDeleteRequested(val fileGuid: String) : FolderEvent()
