/*
 * Resolves a file GUID to the first source table that contains it. Sources are tried in list
 * order. A miss maps to ItemInfo.EMPTY, which the filter removes. firstElement takes the first
 * real hit and cancels the rest, so later sources are not searched. If no source has the GUID, the
 * Maybe completes empty.
 */
package com.gallavio.folders

import app.db.SourceContext
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ItemInfo
import com.gallavio.client.source.media.MediaMetadataUtils
import io.reactivex.Maybe
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.toObservable

class PluginItemInfoProvider(
    private val plugins: List<SourceContext> = createDefaultPlugins()
) : ItemInfoProvider {

    override fun getItemInfo(fileGuid: String): Maybe<ItemInfo> {
        return plugins.toObservable()
            .map {
                lookupItemInfo(fileGuid, it)
            }
            .filter(NoItemInfoFilter)
            .firstElement()
    }

    private fun lookupItemInfo(
        fileGuid: String,
        plugin: SourceContext
    ): ItemInfo {

        val result = MediaMetadataUtils.findItemByGuid(
            fileGuid,
            plugin.table
        )

        // The id cast throws when the found record's id is not a Long, which errors the Maybe
        // instead of trying later sources.
        return if (result != null) {

            ItemInfo(
                result.id as Long,
                plugin
            )

        } else ItemInfo.EMPTY
    }

    companion object {

        private fun createDefaultPlugins(): List<SourceContext> {
            return listOf(
                Controller.getInstance().contentStore.getSourceById(2048),
                Controller.getInstance().contentStore.getSourceById(256),
                Controller.getInstance().contentStore.getSourceById(512)
            )
        }
    }

    private object NoItemInfoFilter : Predicate<ItemInfo> {

        override fun test(it: ItemInfo): Boolean {
            // Kotlin's != calls equals, so any ItemInfo equal to EMPTY is treated as a miss.
            return it != ItemInfo.EMPTY
        }
    }

}
