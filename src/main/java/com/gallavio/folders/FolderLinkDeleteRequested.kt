package com.gallavio.folders

/**
 * Carries the guid of the folder whose link is to be deleted.
 */
class FolderLinkDeleteRequested(val folderGuid: String) : FolderEvent()
