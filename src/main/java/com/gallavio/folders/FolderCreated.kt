package com.gallavio.folders

/**
 * Carries the name of the folder that was created.
 */
class FolderCreated(val folderName: String) : FolderEvent()
