/*
 * Returns the twin ids of a compat GET response and substitutes an empty list when the ids field
 * is null.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.GetTwinsWrapper
import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.functions.Function

internal object TwinsCompatIdsExtractor: Function<BaseApiWrapper<GetTwinsWrapper>, List<Long>> {
    override fun apply(it: BaseApiWrapper<GetTwinsWrapper>): List<Long> {
        return it.data.ids ?: emptyList()
    }
}
