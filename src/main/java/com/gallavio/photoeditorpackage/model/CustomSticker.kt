/*
 * A sticker, parsed from JSON by Gson. It has an id, a cover image URL, and a list of assets that
 * each hold a single image URL.
 */
package com.gallavio.photoeditorpackage.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CustomSticker(
        @SerializedName("id")
        val id: String,
        @SerializedName("coverURL")
        val cover: String,
        @SerializedName("assets")
        val assets: List<Asset>
) : Serializable {

    class Asset(
            @SerializedName("url")
            val url: String
    ) : Serializable

}
