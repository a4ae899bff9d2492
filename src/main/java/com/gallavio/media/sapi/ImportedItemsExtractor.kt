/*
 * Returns the media item list of an import response exactly as it is held, possibly empty, without
 * filtering or copying it.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.media.model.Item
import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.functions.Function

internal object ImportedItemsExtractor: Function<BaseApiWrapper<GetMediaWrapper>, List<Item>> {
    override fun apply(it: BaseApiWrapper<GetMediaWrapper>): List<Item> {
        return it.data.media
    }
}
