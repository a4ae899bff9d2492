/*
 * Turns a serializable ItemsLoaderInfo into a concrete loader; the when covers every LoaderType,
 * so a new type needs a branch here.
 */
package com.gallavio.media.loader

class ItemsLoaderFactory {

    companion object {

        fun createLoader(itemsLoaderInfo: ItemsLoaderInfo): ItemsLoader {
            return when (itemsLoaderInfo.loaderType) {
                ItemsLoaderInfo.LoaderType.LoadItemsFromLink -> {
                    ItemsFromLinkLoader.createLoader(itemsLoaderInfo.arguments)
                }
            }
        }
    }

}
