package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * It is an object that wraps the list of the items shared via a specific link
 */

data class GetItemsSharedViaLinkWrapper(@SerializedName("id") val linkId: Long,
                                        @SerializedName("items") val items: List<Item>): Serializable
