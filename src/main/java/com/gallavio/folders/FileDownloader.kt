/*
 * Turns a set of file GUIDs into saved pending downloads. The item-info provider resolves each
 * GUID, and GUIDs it cannot resolve are dropped. For each resolved item, its stored record is
 * looked up, and a pending download carrying the forced flag is built and saved to the repository.
 */
package com.gallavio.folders

import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ItemInfo
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.source.StorageRecord
import com.gallavio.transfer.pending.PendingDownloadFactory
import com.gallavio.transfer.pending.PendingDownloadRepository
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Queues a pending download for each resolved item.
 */
class FileDownloader(
    private val itemInfoProvider: ItemInfoProvider = PluginItemInfoProvider(),
    private val pendingDownloadRepository: PendingDownloadRepository = Controller.getInstance().downloadManager
) : FileDownloadHandler {

    /**
     * An empty set completes at once. An unresolved GUID gives an empty Maybe, so it is skipped
     * and does not fail the call.
     */
    override fun downloadFiles(fileGuids: Set<String>, forced: Boolean): Completable {
        return Observable.fromIterable(fileGuids)
            .flatMapMaybe { itemInfoProvider.getItemInfo(it) }
            .flatMapCompletable { itemInfo ->
                downloadItem(itemInfo, forced)
            }
    }

    private fun downloadItem(itemInfo: ItemInfo, forced: Boolean): Completable {
        // The lookup and save run only on subscription, and anything they throw becomes the
        // Completable's error.
        return Completable.fromAction {
            // The pending download is built from the stored record of the item.
            val storeRecord = this.lookupStoredItem(itemInfo)

            // If no record is found, nothing is queued and no error is raised.
            if (storeRecord != null) {

                val pendingDownload = PendingDownloadFactory.createForced(
                    storeRecord, itemInfo.refreshablePlugin.id, forced, null
                )

                this.pendingDownloadRepository.saveEntry(pendingDownload)
            }
        }
    }

    private fun lookupStoredItem(itemInfo: ItemInfo): StorageRecord? {
        // The cast throws when itemId is not a Long, and that error fails this item's Completable.
        return MediaMetadataUtils.findItem(
            itemInfo.itemId as Long, itemInfo.refreshablePlugin.table
        )
    }

}
