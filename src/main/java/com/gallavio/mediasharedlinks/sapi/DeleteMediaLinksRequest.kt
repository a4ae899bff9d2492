/*
 * Body naming the link ids to delete, under JSON key ids.
 */
package com.gallavio.mediasharedlinks.sapi

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DeleteMediaLinksRequest(
        @SerializedName("ids") val linkIds: List<Long>
) : Serializable
