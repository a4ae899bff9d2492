/*
 * A FolderEvent that names the folder to share by its guid.
 */
package com.gallavio.folders

class FolderShareRequested(val folderGuid: String) : FolderEvent()
