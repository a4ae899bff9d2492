/*
 * Gson-mapped record of one shared link to a folder, with its flags, counters, timestamps and URL,
 * as returned by FolderSapi.getLinks.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FolderLink(
    @SerializedName("allowchanges") val allowchanges: Boolean,
    @SerializedName("createddate") val createddate: Long,
    @SerializedName("expires") val expires: Long,
    @SerializedName("folderid") val folderid: Long,
    @SerializedName("id") val id: Long,
    @SerializedName("lastupdate") val lastupdate: Long,
    @SerializedName("maxusages") val maxusages: Int,
    @SerializedName("name") val name: String,
    @SerializedName("notifyused") val notifyused: Boolean,
    @SerializedName("password") val password: Boolean,
    @SerializedName("subfolderaccess") val subfolderaccess: Boolean,
    @SerializedName("url") val url: String,
    @SerializedName("usages") val usages: Int
) : Serializable
