/*
 * Checks items selected by local id before adding them to a folder, then passes their numeric
 * guids to AddToFolderHandler. The public entry opens a progress dialog and runs the check and the
 * add on an io thread. It dismisses the dialog when the chain ends. A failed check throws
 * LegacyAddException carrying a message key, which displayAddException shows as a long toast; any
 * other error shows a generic message.
 */
package com.gallavio.folders.ui.model

import android.app.Activity
import app.db.SourceContext as ClientRefreshablePlugin
import app.messages.MessageResolver
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.source.StorageRecord
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.platform.DialogManager
import com.gallavio.platform.PlatformLocator
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class LegacyAddToFolderHandler(
        val addToFolderHandler: AddToFolderHandler,
        val displayManager: ScreenNavigator,
        val localization: MessageResolver) {

    var progressHandler: DialogManager.ProgressHandle? = null

    private fun displayAddException(e: Throwable) {
        if (e is LegacyAddException) {
            displayManager.showLongToast(localization.lookup(e.errorKey))
        } else {
            displayManager.showLongToast(localization.lookup("common_generic_error"))
        }
    }

    /**
     * The check runs inside map, so a thrown LegacyAddException becomes the Completable's error,
     * skips the add and reaches doOnError; errors from the add itself end up there too.
     */
    private fun handleLuidAddToFolder(activity: Activity, itemLuids: List<Long>, refreshablePlugin: ClientRefreshablePlugin): Completable {
        return Single.just(itemLuids)
                .subscribeOn(Schedulers.io())
                .map { throwForXCloudOrLocalOnlyItems(it, refreshablePlugin) }
                .flatMapCompletable { ids -> addToFolderHandler.handleAddToFolder(activity, ids, refreshablePlugin) }
                .doOnError { displayAddException(it) }
    }

    private fun throwForXCloudOrLocalOnlyItems(luids: List<Long>, refreshablePlugin: ClientRefreshablePlugin): List<Long> {
        val items = luids.map { MediaMetadataUtils.findItem(it, refreshablePlugin.table) }
        // Items without a guid drop out here, so they are neither checked for origin nor passed on
        // to the add.
        val guids = items.map { MediaMetadataUtils.getGuid(it) }.filterNotNull()
        val sapiIds = guids.map { it.toLong() }

        val omhOrempty = ArrayList<Long>()
        for (id in sapiIds) {
            val item = MediaMetadataUtils.findItemByNumericGuid(id, refreshablePlugin.table)

            // Collects the ids whose item fails isOriginOmhOrEmpty.
            if (!MediaMetadataUtils.isOriginOmhOrEmpty(item)) {
                omhOrempty.add(id)
            }
        }

        val uploaded = ArrayList<StorageRecord>()
        uploaded.addAll(items.filter { !MediaMetadataUtils.isContentUploaded(it) })

        val total = luids.size
        // Plural wording depends on how many items were requested, not how many failed: three
        // selected with one not uploaded still gives the multiple key.
        val plural = total > 1
        // Only items that pass both checks may be added; otherwise the error tells which check failed
        if (omhOrempty.isEmpty() && uploaded.isNotEmpty()) {
            throw if (plural) {
                LegacyAddException("add_to_folder_failed_offline_multiple")
            } else {
                LegacyAddException("add_to_folder_failed_offline_single")
            }
        } else if (omhOrempty.isNotEmpty() && uploaded.isEmpty()) {
            throw if (plural) {
                LegacyAddException("add_to_folder_failed_xcloud_multiple")
            } else {
                LegacyAddException("add_to_folder_failed_xcloud_single")
            }
        } else if (omhOrempty.isNotEmpty() || uploaded.isNotEmpty()) {
            throw LegacyAddException("add_to_folder_failed_subset")
        }

        return sapiIds
    }

    fun handleLuidAddToFolderWithProgress(activity: Activity, itemLuids: List<Long>, refreshablePlugin: ClientRefreshablePlugin): Completable {
        val loadingParams = DialogManager.ProgressDialogParams()
        loadingParams.delayMillis = 500
        loadingParams.message = localization.lookup("add_to_folders_loading_message")
        // The dialog is created as soon as this method runs, before anyone subscribes; doFinally
        // dismisses the stored handle on completion, error or disposal.
        progressHandler = PlatformLocator.getScheduler()
                .createProgressDialog(activity, loadingParams)

        return handleLuidAddToFolder(activity, itemLuids, refreshablePlugin)
                .doFinally { progressHandler?.dismiss() }
    }

    private class LegacyAddException(val errorKey: String) : RuntimeException()
}
