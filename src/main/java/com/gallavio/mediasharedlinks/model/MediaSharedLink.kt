/*
 * One shared media link as Gson maps it from the server's JSON keys: id, creation date, its items'
 * date range, media count, cover item and URL.
 */
package com.gallavio.mediasharedlinks.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MediaSharedLink(
        @SerializedName("id") val linkId: Long,
        @SerializedName("creationdate") val creationDate: Long,
        @SerializedName("from") val itemsDateFrom: Long,
        @SerializedName("to") val itemsDateTo: Long,
        @SerializedName("numberofmedia") val itemsCount: Int,
        @SerializedName("cover") val cover: MediaSharedLinkCover,
        @SerializedName("url") val url: String
) : Serializable
