package com.gallavio.android.controller

import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.source.StorageRecord
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * Turns a record into zero or one URI string, so a flatMap drops records without a URI.
 */
internal class ItemUriExtractor : Function<StorageRecord, ObservableSource<out String>> {
    override fun apply(t: StorageRecord): ObservableSource<out String> {
        val uri = MediaMetadataUtils.getItemUri(t)
        return if (uri != null) {
            Observable.just(uri)
        } else {
            Observable.empty()
        }
    }

    /**
     * Holds no state, so one shared instance serves every stream.
     */
    companion object {
        val instance = ItemUriExtractor()
    }
}
