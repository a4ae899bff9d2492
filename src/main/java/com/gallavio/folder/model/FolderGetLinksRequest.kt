/*
 * Request body for the links of the given folders, with a page size in limit and a nullable cursor
 * string that Gson omits when null.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FolderGetLinksRequest(
    @SerializedName("folderids") val folderids: List<Long>,
    @SerializedName("limit") val limit: Int,
    @SerializedName("cursor") val cursor: String?
) : Serializable
