/*
 * Result of creating a folder link: a numeric id, a success value held as a String, and the link
 * url.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CreateLinkToFolderResponse(
    @SerializedName("id") val id: Int,
    @SerializedName("success") val success: String,
    @SerializedName("url") val url: String
) : Serializable
