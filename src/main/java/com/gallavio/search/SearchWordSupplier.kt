package com.gallavio.search

/**
 * Turns the current search label into a hint word, or null when no label exists.
 */
class SearchWordSupplier(private val searchLabelProvider: SearchLabelProvider) : SearchWordRepository {
    override fun get(): String? {
        val searchWordLabel = searchLabelProvider.getLabel() ?: return null

        // For example, a geolocalized name "Paris, France" yields "Paris".
        return if (searchWordLabel.origin == "geolocalized") {
            // keep only the first comma-separated part of the location name
            searchWordLabel.name.split(",").first()
        } else {
            searchWordLabel.name
        }
    }
}
