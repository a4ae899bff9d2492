/*
 * Request body carrying the ids of items to add and the target folder id, under the keys items and
 * folderid.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AddToFolderRequest(
    @SerializedName("items") val itemIds: List<Long>,
    @SerializedName("folderid") val folderId: Long
) : Serializable
