/*
 * Result of deleting folder links, with success as a String and the count removed in deletedcount.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FolderDeleteLinksResponse(
    @SerializedName("success") val success: String,
    @SerializedName("deletedcount") val deletedcount: Int
) : Serializable
