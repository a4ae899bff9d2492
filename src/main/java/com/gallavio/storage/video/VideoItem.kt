package com.gallavio.storage.video

import com.gallavio.client.source.StorageRecord
import com.gallavio.util.setLong

interface VideoItem {
    val duration: Long?

    /**
     * Adds the video specific fields (the duration, when known) to the given record.
     */
    fun addVideoFields(tuple: StorageRecord, loadOriginalData: Boolean) {
        // Copied into a local so the null check and the use see the same value even if the getter
        // is lazy or custom.
        val duration = this.duration
        duration?.let { tuple.setLong("duration", it) }
    }

    fun getType(): String {
        return "video"
    }
}
