/*
 * Maps a media response to true when its media list holds at least one item, and to false when it
 * is empty.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.functions.Function

internal object HasMediaMapper : Function<BaseApiWrapper<GetMediaWrapper>, Boolean> {
    override fun apply(it: BaseApiWrapper<GetMediaWrapper>): Boolean {
        return it.data.media.size > 0
    }
}
