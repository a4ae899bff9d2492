/*
 * A FolderEvent that carries a whole FolderPath rather than a single entry.
 */
package com.gallavio.folders

class FolderPathSelected(val folderPath: FolderPath) : FolderEvent()
