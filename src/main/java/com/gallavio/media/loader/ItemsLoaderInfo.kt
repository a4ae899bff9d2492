package com.gallavio.media.loader

import java.io.Serializable

/**
 * The parameters which allows the [ItemsLoaderFactory] to build a specific [ItemsLoader]
 */

data class ItemsLoaderInfo (
        val loaderType: LoaderType,
        val arguments: HashMap<String, String>) : Serializable {

    /**
     * Every constant needs a matching branch in ItemsLoaderFactory.createLoader, whose exhaustive
     * when stops compiling until one is added.
     */
    enum class LoaderType {
        LoadItemsFromLink
    }

}
