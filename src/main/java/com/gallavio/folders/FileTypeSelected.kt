package com.gallavio.folders

/**
 * Pairs a file guid with its media type string.
 */
class FileTypeSelected(val fileGuid: String, val mediaType: String) : FolderEvent()
