/*
 * ItemsFromLinkLoader logs this fixed message when load runs without a link id.
 */
package com.gallavio.media.loader

import com.gallavio.functional.ValueSupplier

internal object EmptyItemsListMessage : ValueSupplier<String> {
    override fun get(): String {
        return "Id of the media link is not specified: return empty items list"
    }
}
