/*
 * Keeps DefaultActionBarTitle's title rules but swaps the fallback title for a getFallbackMessage
 * result built from full_source_view_activity_title and the current selection's title, re-read on
 * each access.
 */
package com.gallavio.client.controller.actionbartitle

import app.messages.MessageResolver
import com.gallavio.client.controller.FullSourceViewController

class PluginActionBarTitle(
    private val controller: FullSourceViewController,
    private val localization: MessageResolver
) : DefaultActionBarTitle(controller, localization) {

    override val defaultTitle: String
        get() =
            localization.getFallbackMessage(
                "full_source_view_activity_title",
                controller.selectionData.title
            )
}
