/*
 * Removes items from a folder through FolderApi and reports the outcome to the user as a toast. On
 * success it also notifies the selection listener; on failure only SAPIException errors produce a
 * message, and every error still reaches the subscriber.
 */
package com.gallavio.folders.ui.model

import app.messages.MessageResolver
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.SelectionListener
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.folder.sapi.FolderApi
import com.gallavio.sapi.SAPIException
import com.gallavio.util.StringUtils
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class RemoveFromFolderHandler(
        private val folderClient: FolderApi,
        private val refreshScheduler: SelectionListener,
        private val localization: MessageResolver = Controller.getInstance().localization,
        private val displayManager: ScreenNavigator = Controller.getInstance().displayManager) {

    /**
     * Fills the literal ${ERROR_DETAIL} placeholder in the localized template with the error code
     * taken from the server exception.
     */
    private fun getFailureNotificationDetailsMessage(errorDetails: String): String {
        var message = localization.lookup("remove_from_folder_error")
        message = StringUtils.replaceAllOccurrences(message,
                "\${ERROR_DETAIL}", errorDetails)
        return message
    }

    private fun showMessage(message: String) {
        displayManager.showLongToast(message)
    }

    /**
     * Emits a single removeFromFolder call with the whole itemIds list on an io thread.
     */
    fun handleRemoveFromFolder(itemIds: List<Long>, parentFolderId: Long): Completable {
        return folderClient.removeFromFolder(itemIds, parentFolderId).subscribeOn(Schedulers.io())
                .doOnComplete {
                    // The message variant is chosen from the count of ids passed in, so one item
                    // and several items can get different wording.
                    showMessage(localization.getMessageForVariant("remove_from_folder_success_toast", itemIds.size))
                    refreshScheduler.onItemsToggled(true, emptyList())
                }.doOnError {
                    // Other errors show nothing here; doOnError does not consume the error, so the
                    // caller still receives it.
                    if (it is SAPIException) {
                        showMessage(getFailureNotificationDetailsMessage(it.code))
                    }
                }
    }
}
