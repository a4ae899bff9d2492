/*
 * Request body naming the folders whose links are deleted, under the key folderids.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FolderDeleteLinksRequest(
    @SerializedName("folderids") val folderids: List<Long>
) : Serializable
