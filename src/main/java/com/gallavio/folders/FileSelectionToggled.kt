package com.gallavio.folders

/**
 * Carries the guid of the file whose selection is toggled, with its media type string.
 */
class FileSelectionToggled(val fileGuid: String, val mediaType: String) : FolderEvent()
