/*
 * Adds or moves a list of item ids into a folder the user chooses. Both public methods follow the
 * same path. getFilteredItems rejects the list on an io thread if any item fails the origin check.
 * On the main thread, showPickerForFolder checks connectivity and opens FoldersPickerScreen. It
 * then reads the chosen FolderPath, and performSapiCall sends the ids to folderClient.addToFolder.
 * After success it notifies refreshScheduler and toasts a count-based message. Failures at any
 * step are logged and toasted, and AddToFolderException supplies its own message key. The two
 * entry points differ only in the picker title and action keys.
 */
package com.gallavio.folders.ui.model

import android.app.Activity
import android.content.Intent
import app.db.SourceContext
import app.messages.MessageResolver
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.SelectionListener
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.folder.sapi.FolderApi
import com.gallavio.folders.FolderPath
import com.gallavio.folders.ui.FoldersPickerScreen
import com.gallavio.util.AppLogger
import activityresult.ActivityResult
import activityresult.RxActivityResult
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class AddToFolderHandler(
    private val folderClient: FolderApi,
    private val refreshScheduler: SelectionListener,
    private val localization: MessageResolver = Controller.getInstance().localization,
    private val displayManager: ScreenNavigator = Controller.getInstance().displayManager) {

    fun handleAddToFolder(activity: Activity, itemIds: List<Long>, refreshablePlugin: SourceContext): Completable {
        // doOnError only logs and toasts; the error still reaches the subscriber.
        return getFilteredItems(itemIds, refreshablePlugin)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable { showPickerForFolder(activity, it, addToFolderPickerIntent(activity)) }
            .doOnError(Consumer<Throwable> { displayErrorMessage(it) })
    }

    fun handleMoveToFolder(activity: Activity, itemIds: List<Long>, refreshablePlugin: SourceContext): Completable {
        return getFilteredItems(itemIds, refreshablePlugin)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable { showPickerForFolder(activity, it, moveToFolderPickerIntent(activity)) }
            .doOnError(Consumer<Throwable> { displayErrorMessage(it) })
    }

    private fun addToFolderPickerIntent(activity: Activity): Intent {
        val configuration = FoldersPickerScreen.FolderPickerConfiguration(
            "folder_picker_title_add",
            "folder_picker_action_add")
        return Intent(activity, FoldersPickerScreen::class.java).putExtra("EXTRA_CONFIGURATION", configuration)
    }

    private fun moveToFolderPickerIntent(activity: Activity): Intent {
        val configuration = FoldersPickerScreen.FolderPickerConfiguration(
            "folder_picker_title_move",
            "folder_picker_action_move")
        return Intent(activity, FoldersPickerScreen::class.java).putExtra("EXTRA_CONFIGURATION", configuration)
    }

    private fun showPickerForFolder(activity: Activity, itemIds: List<Long>, intent: Intent): Completable {
        // With no connection this completes normally without opening the picker, so subscribers
        // see success.
        if (!isConnectionAvailableOrDisplayMessage()) {
            return Completable.complete()
        }

        // A cancelled picker is filtered out, and flatMapCompletable on the empty Maybe simply
        // completes. The path's guid must parse as a Long, or toLong throws and the generic
        // failure message is shown.
        return RxActivityResult(activity)
            .start(intent)
            .filter { p: ActivityResult -> p.isOk }
            .map { p: ActivityResult ->
                p.data
                    .getSerializableExtra("RESULT_PATH") as FolderPath
            }
            .map { path: FolderPath -> path.guid().toLong() }
            .flatMapCompletable { folderId: Long -> performSapiCall(itemIds, folderId) }
    }

    /**
     * The list is never trimmed: it passes through whole or the Single fails. subscribeOn(io)
     * keeps the per-item table lookups off the main thread.
     */
    private fun getFilteredItems(itemIds: List<Long>, refreshablePlugin: SourceContext): Single<List<Long>> {
        return Single.just(itemIds)
            .map { throwForXCloudItems(it, refreshablePlugin) }
            .subscribeOn(Schedulers.io())
    }

    /**
     * The refresh callback runs before the success toast. The toast text is picked by item count,
     * so three ids select the variant for 3.
     */
    private fun performSapiCall(itemIds: List<Long>, folderId: Long): Completable {
        return folderClient.addToFolder(itemIds, folderId)
            .subscribeOn(Schedulers.io())
            .doOnComplete(Action { refreshScheduler.onItemsToggled(true, emptyList()) })
            .doOnComplete(Action {
                val successMessage = localization.getMessageForVariant(
                    "add_to_folders_operation_successfull", itemIds.size)
                showMessage(successMessage)
            })
    }

    /**
     * For example, with 5 ids and 0 failing the origin check, the same list is returned. With
     * exactly 1 failing it throws the single-item key, and with 2 or more it throws the
     * multiple-item key.
     */
    private fun throwForXCloudItems(itemIds: List<Long>, refreshablePlugin: SourceContext): List<Long> {
        val xCloudItems = itemIds
            .filter { !(MediaMetadataUtils.isOriginOmhOrEmpty(
                MediaMetadataUtils.findItemByNumericGuid(it, refreshablePlugin.table))) }
        return when (xCloudItems.size) {
            0 -> itemIds
            1 -> throw AddToFolderException("add_to_folder_failed_xcloud_single")
            else -> throw AddToFolderException("add_to_folder_failed_xcloud_multiple")
        }
    }

    /**
     * Any throwable that is not an AddToFolderException, such as a network or parse error, falls
     * back to the generic try-again key.
     */
    private fun displayErrorMessage(throwable: Throwable) {
        AppLogger.error(TAG_LOG) { "Error on addToFolder: $throwable" }
        if (throwable is AddToFolderException) {
            showMessage(throwable.messageKey)
        } else {
            showMessage("common_operation_failed_try_again_later")
        }
    }

    private fun isConnectionAvailableOrDisplayMessage(): Boolean {
        return displayManager.checkConnectedOrToast()
    }

    private fun showMessage(messageKey: String) {
        displayManager.showLongToast(localization.lookup(messageKey))
    }

    companion object {
        const val TAG_LOG = "AddToFolderHandler"
    }

    /**
     * messageKey is a localization key; showMessage resolves it through lookup before toasting.
     */
    data class AddToFolderException(val messageKey: String) : RuntimeException()
}
