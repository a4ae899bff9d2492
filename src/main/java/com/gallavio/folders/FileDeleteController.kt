/*
 * Deletes files by guid. Each guid is resolved to an ItemInfo, the infos are grouped by their
 * plugin id, and each group is deleted in one call through a handler built for that plugin. A guid
 * whose lookup completes empty is dropped without an error.
 */
package com.gallavio.folders

import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.DeleteItemsHandler
import com.gallavio.client.controller.ItemInfo
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import io.reactivex.observables.GroupedObservable

internal open class FileDeleteController(private val itemInfoProvider: ItemInfoProvider = PluginItemInfoProvider()) : FileDeleter {

    override fun deleteFiles(fileGuids: Set<String>) =
            Observable.fromIterable(fileGuids)
                    .flatMapMaybe(itemInfoProvider::getItemInfo)
                    .groupBy(PluginIdMapper)
                    .flatMapSingle(GroupFlattener)
                    .flatMapCompletable(::delete)

    private fun delete(itemInfos: List<ItemInfo>) =
            Completable.fromAction {
                // Every info in the list shares one plugin id, so the first info's plugin serves
                // the whole batch. groupBy only opens a group when an item arrives, so index 0
                // always exists.
                val itemController = createItemController(itemInfos[0])
                itemController.deleteItems(itemInfos.map { it.itemId })
            }

    /**
     * This method is open so that a subclass can supply a different delete handler.
     */
    open fun createItemController(itemInfo: ItemInfo) = DeleteItemsHandler(itemInfo.refreshablePlugin, Controller.getInstance())

    private object PluginIdMapper : Function<ItemInfo, Int> {
        override fun apply(itemInfo: ItemInfo): Int = itemInfo.refreshablePlugin.id
    }

    private object GroupFlattener : Function<GroupedObservable<Int, ItemInfo>, SingleSource<out List<ItemInfo>>> {
        override fun apply(groups: GroupedObservable<Int, ItemInfo>): SingleSource<out List<ItemInfo>> = groups.toList()
    }

}
