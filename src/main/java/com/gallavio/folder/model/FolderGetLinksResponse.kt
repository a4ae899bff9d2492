/*
 * Holds the Gson-decoded links and optional cursor from a link query, and converts them into an
 * ItemList for callers.
 */
package com.gallavio.folder.model

import com.gallavio.sapi.net.ItemList
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FolderGetLinksResponse(
    @SerializedName("links") val links: List<FolderLink>,
    @SerializedName("cursor") val cursor: String? = null
) : Serializable {

    /**
     * The cursor is passed to ItemList only when it is non-null; otherwise the list is built from
     * the links alone.
     */
    fun createCursorList(): List<FolderLink> {
        return if (cursor != null) {
            ItemList(links, cursor)
        } else {
            ItemList<FolderLink>(links)
        }
    }
}
