/*
 * Describes a media file's metadata as a Gson-serialized, Serializable request; each
 * @SerializedName fixes the lowercase JSON key, so Kotlin property names can change without
 * altering the wire format.
 */
package com.gallavio.upload.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * guid is sent under the key "id" and is the only nullable field.
 */
data class UploadSaveMetadataRequest (
    @SerializedName("name")
    val name: String,
    @SerializedName("creationdate")
    val creationDate: String,
    @SerializedName("modificationdate")
    val modificationDate: String,
    @SerializedName("contenttype")
    val contentType: String,
    @SerializedName("size")
    val size: Long,
    @SerializedName("clientproperties")
    val clientProperties: List<ClientProperty>,
    @SerializedName("folderid")
    val folderId: Long,
    @SerializedName("favorite")
    val favorite: Boolean,
    @SerializedName("id")
    val guid: Long?,
): Serializable
