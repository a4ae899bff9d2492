/*
 * Music flavor of the search hint repository: its default hint is the "search_hint_default_music"
 * message, and its words come from the music label provider, both resolved lazily on first use.
 */
package com.gallavio.search

import com.gallavio.client.controller.Controller
import app.messages.MessageResolver

class MusicSearchHintsRepository(
        localization: MessageResolver,
        private val searchLabelProvider: MusicSearchLabelProvider
) : SearchHintsRepositoryBase(localization) {
    constructor() : this(Controller.getInstance().localization, MusicSearchLabelProvider())

    override val defaultHint: String by lazy { localization.lookup("search_hint_default_music") }
    override val wordSource: SearchWordRepository by lazy { SearchWordSupplier(searchLabelProvider) }
}
