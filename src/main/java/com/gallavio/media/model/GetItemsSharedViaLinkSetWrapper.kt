package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * An object that wraps a list of GetItemsSharedViaLinkWrapper
 */

data class GetItemsSharedViaLinkSetWrapper(@SerializedName("sets") val sets: List<GetItemsSharedViaLinkWrapper>): Serializable
