/*
 * A FolderEvent that carries file guids as a set, so no guid repeats.
 */
package com.gallavio.folders

class FilesRemoved(val fileGuids: Set<String>) : FolderEvent()
