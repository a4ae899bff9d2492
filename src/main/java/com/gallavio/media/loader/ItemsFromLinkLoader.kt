/*
 * Builds a loader for the items shared through one link and emits them sorted by modification
 * date. createLoader reads the "link_id_arg" entry of a string map, parses it to a Long and pairs
 * it with a repository from the composition root. createLoaderInfo builds the matching map from a
 * Long, so the two must agree on that key. load then either asks the repository for the link's
 * items or, when the id is null, logs and emits a single empty list.
 */
package com.gallavio.media.loader

import app.di.ServiceFactory as CompositionRoot
import app.sharedlinks.SharedLinkRepository
import com.gallavio.functional.ValueSupplier
import com.gallavio.media.model.Item
import com.gallavio.util.AppLogger
import io.reactivex.Observable

/**
 *  Loader to fetch the list of items through a valid link id
 */

class ItemsFromLinkLoader(private val linkId: Long?, private val mediaSharedLinksRepository: SharedLinkRepository)
    : ItemsLoader {

    override fun load(): Observable<List<Item>> {
        val id = linkId
        return if (id == null) {
            AppLogger.error(tag, EmptyItemsListMessage)
            Observable.just(listOf())
        } else {
            mediaSharedLinksRepository.getItemsSharedViaLink(id)
                    .map(ModificationDateSorter)
        }
    }

    companion object Factory {

        val tag = ItemsFromLinkLoader::class.java.simpleName

        fun createLoader(arguments: HashMap<String, String>): ItemsLoader {
            var id: Long? = null
            val hasArguments = arguments.containsKey("link_id_arg")
            if (!hasArguments) {
                AppLogger.error(tag, NoItemsLoadedMessage)
            } else {
                // A missing key logs an error, but a value such as "abc" parses to null without
                // logging; both cases end with load emitting an empty list.
                id = arguments["link_id_arg"]?.toLongOrNull()
            }

            val sharedLinksRepository = CompositionRoot.createSharedLinkRepository()
            return ItemsFromLinkLoader(id, sharedLinksRepository)
        }

        fun createLoaderInfo(linkId: Long): ItemsLoaderInfo {
            return ItemsLoaderInfo(ItemsLoaderInfo.LoaderType.LoadItemsFromLink,
                    hashMapOf("link_id_arg" to linkId.toString()))
        }

        private object NoItemsLoadedMessage: ValueSupplier<String> {
            override fun get(): String {
                return "Id of the media link is not specified: no items will be loaded"
            }
        }
    }

}
