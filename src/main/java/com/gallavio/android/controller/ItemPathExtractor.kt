package com.gallavio.android.controller

import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.source.StorageRecord
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * Turns a record into zero or one path string, so a flatMap drops records without a path.
 */
internal class ItemPathExtractor : Function<StorageRecord, ObservableSource<out String>> {
    override fun apply(t: StorageRecord): ObservableSource<out String> {
        val path = MediaMetadataUtils.getItemPath(t)
        return if (path != null) {
            Observable.just(path)
        } else {
            Observable.empty()
        }
    }

    /**
     * Holds no state, so one shared instance is reused.
     */
    companion object {
        val instance = ItemPathExtractor()
    }
}
