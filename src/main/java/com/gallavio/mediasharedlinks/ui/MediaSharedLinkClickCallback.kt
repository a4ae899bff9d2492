/*
 * Opens the media list screen for a tapped shared link by building loader info from the link's id,
 * wrapping it with a title into an intent and starting that intent through the launcher.
 */
package com.gallavio.mediasharedlinks.ui

import android.content.Context
import android.content.Intent
import com.gallavio.media.loader.ItemsFromLinkLoader
import com.gallavio.media.loader.ItemsLoaderInfo
import com.gallavio.media.ui.MediaListScreen
import com.gallavio.mediasharedlinks.model.MediaSharedLink
import com.gallavio.ui.common.IntentLauncher
import java.io.Serializable

class MediaSharedLinkClickCallback(
        private val context: Context,
        private val navigationManager: IntentLauncher) : Serializable {

    /**
     * The adapter passes the row's displayed date text as the title.
     */
    fun handleClick(sharedLink: MediaSharedLink, title: String) {

        val itemsInfo: ItemsLoaderInfo = ItemsFromLinkLoader
                .createLoaderInfo(sharedLink.linkId)

        val intent: Intent = MediaListScreen
                .newIntent(context, MediaListScreen.MediaListScreenOptions.create(title), itemsInfo)

        navigationManager.start(context, intent)
    }

}
