/*
 * Gson-mapped change summary: one optional SourceTypeChanges per content type, plus external
 * service names and a flat list of SingleTypeChanges.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field defaults to null, so callers can set only the types they need, and readers must
 * null-check each one.
 */
data class GetChangesWrapper(
    @SerializedName("picture")
    val picture: SourceTypeChanges? = null,
    @SerializedName("video")
    val video: SourceTypeChanges? = null,
    @SerializedName("file")
    val file: SourceTypeChanges? = null,
    @SerializedName("contact")
    val contact: SourceTypeChanges? = null,
    @SerializedName("audio")
    val audio: SourceTypeChanges? = null,
    @SerializedName("folder")
    val folder: SourceTypeChanges? = null,
    @SerializedName("family")
    val family: SourceTypeChanges? = null,
    @SerializedName("label")
    val label: SourceTypeChanges? = null,
    @SerializedName("link")
    val link: SourceTypeChanges? = null,

    @SerializedName("externalservices")
    val externalservices: List<String>? = null,

    @SerializedName("changes")
    val changes: List<SingleTypeChanges>? = null,
) : Serializable
