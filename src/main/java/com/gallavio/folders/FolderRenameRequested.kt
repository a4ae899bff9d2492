/*
 * A FolderEvent that pairs a folder guid with the name to apply to it.
 */
package com.gallavio.folders

class FolderRenameRequested(val folderGuid: String, val folderName: String) : FolderEvent()
