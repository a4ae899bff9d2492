package com.gallavio.folders

/**
 * Carries the guid of the folder whose selection is toggled.
 */
class FolderSelectionToggled(val folderGuid: String) : FolderEvent()
