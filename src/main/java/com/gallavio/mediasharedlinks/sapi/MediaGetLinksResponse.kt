package com.gallavio.mediasharedlinks.sapi

import com.gallavio.mediasharedlinks.model.MediaSharedLink
import com.gallavio.sapi.net.ItemList
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MediaGetLinksResponse(
        @SerializedName("links") val links: List<MediaSharedLink>,
        @SerializedName("cursor") val cursor: String? = null
) : Serializable {

    // Wraps the links in a list that also carries the paging cursor, when there is one
    fun createCursorList(): List<MediaSharedLink> {
        // With no cursor, the list is built without one, which callers can treat as the last page.
        return if (cursor != null) {
            ItemList(links, cursor)
        } else {
            ItemList(links)
        }
    }
}
