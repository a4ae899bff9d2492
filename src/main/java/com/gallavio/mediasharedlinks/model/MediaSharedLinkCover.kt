/*
 * Cover item of a shared link, mapped by Gson from keys id, name and type; name may be null.
 */
package com.gallavio.mediasharedlinks.model

import com.gallavio.media.model.Item
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MediaSharedLinkCover(
        @SerializedName("id") val itemId: Long,
        @SerializedName("name") val itemName: String?,
        @SerializedName("type") val itemMediaType: Item.MediaType
): Serializable
