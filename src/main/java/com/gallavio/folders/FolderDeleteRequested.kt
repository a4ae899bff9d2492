/*
 * A FolderEvent that names a single folder by its guid string.
 */
package com.gallavio.folders

class FolderDeleteRequested(val folderGuid: String) : FolderEvent()
