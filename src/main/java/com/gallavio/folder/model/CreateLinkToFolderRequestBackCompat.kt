/*
 * Carries the same fields and JSON keys as CreateLinkToFolderRequest, but notifyused defaults to
 * false and subfolderaccess to true. Those two keys are therefore sent unless the caller sets them
 * to null, while the other optional fields still default to null.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CreateLinkToFolderRequestBackCompat(
    @SerializedName("allowchanges") val allowchanges: Boolean? = null,
    @SerializedName("expires") val expires: Long? = null,
    @SerializedName("folderid") val folderid: Long,
    @SerializedName("maxusages") val maxusages: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("notifyused") val notifyused: Boolean? = false,
    @SerializedName("password") val password: String? = null,
    @SerializedName("subfolderaccess") val subfolderaccess: Boolean? = true
) : Serializable
