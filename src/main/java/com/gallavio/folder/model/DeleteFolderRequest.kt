/*
 * Request body listing the ids of folders to delete under the JSON key ids.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DeleteFolderRequest(
    @SerializedName("ids") val ids: List<Long>
) : Serializable
