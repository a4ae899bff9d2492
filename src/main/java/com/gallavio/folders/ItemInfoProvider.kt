/*
 * Resolves a guid to an ItemInfo. FileDeleteController's flatMapMaybe skips any result that
 * completes empty.
 */
package com.gallavio.folders

import com.gallavio.client.controller.ItemInfo
import io.reactivex.Maybe

interface ItemInfoProvider {
    fun getItemInfo(guid: String): Maybe<ItemInfo>
}
