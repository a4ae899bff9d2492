/*
 * Serializable previewer options, keyed by EXTRAS_NAME. The remove-from-folder option is available
 * whenever parentFolderId is set.
 */
package com.gallavio.client.controller

import java.io.Serializable

data class PreviewerOption(
    val showFolderOptions: Boolean = false,
    val parentFolderId: Long? = null
) : Serializable {

    fun showRemoveFromFolderOption(): Boolean {
        return parentFolderId != null
    }

    companion object {
        const val EXTRAS_NAME = "PreviewerOption"
    }
}
