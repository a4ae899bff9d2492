/*
 * Groups on or off flags for folder actions a menu may offer, plus one marking a shared folder;
 * every flag defaults to false.
 */
package com.gallavio.folders.ui

internal data class FolderMenuState(
    val searchFolder: Boolean = false,
    val createFolder: Boolean = false,
    val deleteFolder: Boolean = false,
    val renameFolder: Boolean = false,
    val enterMultiselect: Boolean = false,
    val shareLinkFolder: Boolean = false,
    val deleteLinkFolder: Boolean = false,
    val isSharedFolder: Boolean = false
)
