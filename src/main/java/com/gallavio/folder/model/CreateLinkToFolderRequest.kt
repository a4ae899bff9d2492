/*
 * Request body for creating a link to a folder, where only folderid is required. Every other field
 * defaults to null, and Gson by default leaves null fields out of the JSON, so unset options are
 * not sent.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CreateLinkToFolderRequest(
    @SerializedName("allowchanges") val allowchanges: Boolean? = null,
    @SerializedName("expires") val expires: Long? = null,
    @SerializedName("folderid") val folderid: Long,
    @SerializedName("maxusages") val maxusages: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("notifyused") val notifyused: Boolean? = null,
    @SerializedName("password") val password: String? = null,
    @SerializedName("subfolderaccess") val subfolderaccess: Boolean? = null
) : Serializable
