/*
 * Declares how items get played: callers pass an Item, and playItem turns it into string
 * identifiers for implementers of playMedia.
 */
package com.gallavio.ui.common

import com.gallavio.client.controller.PreviewerOption
import com.gallavio.client.ui.LifecycleScreen
import com.gallavio.media.model.Item

interface ItemPlayer2 {

    fun playItem(
        item: Item,
        previewerOption: PreviewerOption = PreviewerOption(),
        fromFragment: LifecycleScreen
    ) {
        val guid = item.guid.toString()
        val mediatype = item.mediatype.value
        // The guid is passed as a string and mediatype as its raw value, so playMedia never
        // receives the Item itself.
        playMedia(guid, mediatype, previewerOption, fromFragment)
    }

    fun playMedia(
        guid: String,
        mediatype: String,
        previewerOption: PreviewerOption,
        fromFragment: LifecycleScreen
    )
}
