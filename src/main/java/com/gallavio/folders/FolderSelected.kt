/*
 * A FolderEvent that carries a full entry, so the name and shared flag travel with the guid.
 */
package com.gallavio.folders

class FolderSelected(val folder: FolderPathEntry) : FolderEvent()
