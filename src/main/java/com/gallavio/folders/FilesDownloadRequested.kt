package com.gallavio.folders

/**
 * Carries the guids of the files to download and whether the downloads are forced.
 */
class FilesDownloadRequested(val fileGuids: Set<String>, val forced: Boolean) : FolderEvent()
