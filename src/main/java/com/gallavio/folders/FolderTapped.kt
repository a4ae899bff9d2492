/*
 * A FolderEvent that names a folder by its guid alone, without a name or path.
 */
package com.gallavio.folders

class FolderTapped(val folderGuid: String) : FolderEvent()
