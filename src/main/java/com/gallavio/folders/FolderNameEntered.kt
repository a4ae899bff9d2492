/*
 * A FolderEvent that carries a folder name as typed; this class does not check the name.
 */
package com.gallavio.folders

class FolderNameEntered(val folderName: String) : FolderEvent()
