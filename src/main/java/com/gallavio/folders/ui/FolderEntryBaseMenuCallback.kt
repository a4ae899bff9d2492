/*
 * Handles folder-entry menu actions. It checks the connection first, then shows a rename input
 * dialog or a confirmation dialog, and hands the actual operation to abstract methods that
 * subclasses implement. Every `on...` handler returns true whether or not the connection check
 * passed. Link-permission sharing skips the connection check and opens `LinkPermissionsScreen` for
 * a result with request code 1.
 */
package com.gallavio.folders.ui

import android.app.Activity
import android.content.Intent
import app.di.ServiceFactory
import app.messages.MessageResolver
import com.gallavio.android.activities.LinkPermissionsScreen
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.FeaturesHelper
import com.gallavio.client.controller.ServerCaps
import com.gallavio.client.ui.ScreenContext
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.platform.DialogManager
import com.gallavio.platform.PlatformLocator
import com.gallavio.systeminformation.model.SystemInformation
import com.gallavio.ui.common.IntentLauncher

/**
 * Base menu actions for folder entries; subclasses perform the folder operations.
 */
abstract class FolderEntryBaseMenuCallback(
    private val activityProvider: () -> Activity,
    private val displayManager: ScreenNavigator,
    val localization: MessageResolver,
    private val navigationManager: IntentLauncher,
) : FolderItemActions {

    /**
     * Resolved from `ServiceFactory` on first use, which is the first `isLinkSharingEnabled` call.
     */
    private val featuresHelper: FeaturesHelper by lazy { ServiceFactory.createFeaturesHelper() }
    /**
     * Read on the first delete, where its trash expiry day count picks the message variant;
     * `toInt` truncates any fraction.
     */
    private val systemInformationModel: SystemInformation by lazy { Controller.getInstance().systemInformation }

    /**
     * Publicly exposes the navigator; the rename callback uses it to show the empty-name toast.
     */
    val localizationDisplay get() = displayManager

    /**
     * Checks for the availability of the connection and informs the user if there is no connection.
     *
     * @return true if there is a connection, false otherwise
     */
    private fun ensureConnected() = displayManager.checkConnection(
        activityProvider(),
        localization.lookup("no_connection_toast")
    )

    override fun onRenameFolder(entry: FoldersViewRepository.FolderEntry): Boolean {
        // The result is true on both paths, so callers cannot tell from it whether the dialog
        // appeared.
        if (!ensureConnected())
            return true

        // The dialog is prefilled with the current name, and the cancel action is null.
        PlatformLocator.getScheduler().showInputDialog(
            activityProvider(),
            localization.lookup("rename_folder_dialog_title"),
            entry.name,
            false,
            localization.lookup("rename_folder_dialog_ok"),
            object : DialogManager.TextInputCallback {
                override fun accept(input: String) {
                    // Trimming turns whitespace-only input such as "   " into an empty name, which
                    // shows the toast instead of renaming; " Docs " becomes "Docs".
                    val newName = input.trim()
                    if (newName.isEmpty()) {
                        localizationDisplay.showLongToast(
                            localization.lookup("rename_folder_dialog_empty_name")
                        )
                    } else {
                        renameFolder(entry.folderId, newName)
                    }
                }
            },
            localization.lookup("rename_folder_dialog_cancel"),
            null
        )
        return true
    }

    override fun onDeleteFolder(entry: FoldersViewRepository.FolderEntry): Boolean {
        if (!ensureConnected()) return true

        // The cast throws `ClassCastException` if the provided activity is not a `ScreenContext`.
        PlatformLocator.getScheduler().showTwoButtonDialog(
            activityProvider() as ScreenContext,
            localization.lookup("open_item_trash_title_single_folder"),
            localization.getMessageForVariant(
                "item_trash_expire_message",
                systemInformationModel.trashExpireTimeInDays.toInt()
            ),
            localization.lookup("open_item_trash_confirm"),
            Runnable { trashFolder(entry.folderId) },
            localization.lookup("open_item_trash_cancel"),
            null
        )
        return true
    }

    override fun onDeleteLink(entry: FoldersViewRepository.FolderEntry): Boolean {
        if (!ensureConnected()) return true

        // Build confirmation message
        val message: String = localization.lookup("delete_folder_link_dialog_confirm_message").replace(
            "\${FOLDER_NAME}",
            entry.name,
            false
        )

        // Null title, so the dialog shows only the message. deleteLink runs only on
        // confirmation.
        PlatformLocator.getScheduler().showTwoButtonDialog(
            activityProvider() as ScreenContext,
            null,
            message,
            localization.lookup("delete_folder_link_dialog_ok"),
            Runnable { deleteLink(entry.folderId) },
            localization.lookup("delete_folder_link_dialog_cancel"),
            null
        )
        return true
    }

    override fun onShareLink(entry: FoldersViewRepository.FolderEntry): Boolean {
        if (!ensureConnected()) return true

        // Unlike delete and rename, sharing runs immediately with no dialog.
        shareFolder(entry.folderId)
        return true
    }

    /**
     * Open, so subclasses may override it; it is not connection-checked. The folder id and editing
     * flag are passed as the "folderid" and "editing" extras.
     */
    open fun openLinkPermissions(folderId: String, editing: Boolean): Boolean {
        val intent = Intent(activityProvider(), LinkPermissionsScreen::class.java)
        intent.putExtra("folderid", folderId)
        intent.putExtra("editing", editing)
        // Request code 1 identifies this screen's result to the launching activity.
        navigationManager.startForResult(
            activityProvider(),
            intent,
            1)

        return true
    }

    override fun onShareLinkWithPermissions(entry: FoldersViewRepository.FolderEntry, editing: Boolean): Boolean {
        // Skips `ensureConnected`, unlike the other `on...` handlers.
        return openLinkPermissions(entry.folderId, editing)
    }

    override fun isLinkSharingEnabled(): Boolean {
        // Link sharing is offered only when the server reports the folder-share feature.
        return featuresHelper.checkFeature(ServerCaps.Feature.FOLDERS_SHARE)
    }

    /**
     * The abstract operations below are called only after the user confirms or enters a non-empty
     * name, except shareFolder, which runs directly.
     */
    abstract fun trashFolder(folderId: String)

    abstract fun deleteLink(folderId: String)

    /**
     * Receives the trimmed, non-empty name from the rename dialog.
     */
    abstract fun renameFolder(folderId: String, newName: String)

    /**
     * Called only after the connection check passes, from `onShareLink`.
     */
    abstract fun shareFolder(folderId: String)
}
