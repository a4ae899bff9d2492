package com.gallavio.folders

/**
 * Carries the new name of the folder that is shown.
 */
class CurrentFolderRenameRequested(val folderName: String) : FolderEvent()
