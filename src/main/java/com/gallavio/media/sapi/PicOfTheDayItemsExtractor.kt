/*
 * Returns the media list of a picture-of-the-day response as it is held, possibly empty, once
 * PicOfTheDayResponseCheck has run.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.media.model.Item
import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.functions.Function

internal object PicOfTheDayItemsExtractor: Function<BaseApiWrapper<GetMediaWrapper>, List<Item>> {
    override fun apply(it: BaseApiWrapper<GetMediaWrapper>): List<Item> {
        return it.data.media
    }
}
