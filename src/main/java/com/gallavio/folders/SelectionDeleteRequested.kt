/*
 * A FolderEvent case with no payload; it holds no guids itself.
 */
package com.gallavio.folders

object SelectionDeleteRequested : FolderEvent()
