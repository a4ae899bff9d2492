/*
 * Gallery flavor of the search hint repository: its default hint is the
 * "search_hint_default_gallery" message, and its words come from the gallery label provider, both
 * resolved lazily on first use.
 */
package com.gallavio.search

import com.gallavio.client.controller.Controller
import app.messages.MessageResolver

class GallerySearchHintsRepository(
        localization: MessageResolver,
        private val searchLabelProvider: GallerySearchLabelProvider
) : SearchHintsRepositoryBase(localization) {
    constructor() : this(Controller.getInstance().localization, GallerySearchLabelProvider())

    override val defaultHint: String by lazy { localization.lookup("search_hint_default_gallery") }
    override val wordSource: SearchWordRepository by lazy { SearchWordSupplier(searchLabelProvider) }
}
