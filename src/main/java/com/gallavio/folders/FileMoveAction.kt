/*
 * A folder event asking to move the given files into the destination folder path.
 */
package com.gallavio.folders

class FileMoveAction(
    val fileGuids: Set<String>,
    val toFolderPath: FolderPath
) : FolderEvent()
