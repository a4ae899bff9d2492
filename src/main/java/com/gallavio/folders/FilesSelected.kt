/*
 * A FolderEvent that carries the selected file guids; duplicate guids collapse into one within the
 * set.
 */
package com.gallavio.folders

class FilesSelected(val fileGuids: Set<String>) : FolderEvent()
