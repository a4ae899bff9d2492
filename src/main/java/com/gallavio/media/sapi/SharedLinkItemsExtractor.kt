/*
 * Returns the items of the first set in a shared-link response and ignores any further sets; an
 * empty set list gives an empty list instead of making first() throw NoSuchElementException.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.GetItemsSharedViaLinkSetWrapper
import com.gallavio.media.model.Item
import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.functions.Function

internal object SharedLinkItemsExtractor: Function<BaseApiWrapper<GetItemsSharedViaLinkSetWrapper>, List<Item>> {
    override fun apply(it: BaseApiWrapper<GetItemsSharedViaLinkSetWrapper>): List<Item> {

        return if (it.data.sets.isNotEmpty()) {
            it.data.sets.first().items
        } else {
            emptyList()
        }
    }
}
