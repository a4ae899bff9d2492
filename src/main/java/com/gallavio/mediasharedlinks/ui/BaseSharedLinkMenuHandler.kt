/*
 * Implements the shared-link menu callbacks by turning a delete selection into a confirmation
 * dialog and a share selection into a call to onShare, leaving the actual deletion and sharing to
 * subclasses. Before the dialog appears, a connection check runs through the navigator with a
 * localized no-connection message. Deletion happens only when the user presses the dialog's remove
 * button, and both handlers report the selection as handled.
 */
package com.gallavio.mediasharedlinks.ui

import android.app.Activity
import app.messages.MessageResolver
import com.gallavio.client.ui.ScreenContext
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.mediasharedlinks.model.MediaSharedLink
import com.gallavio.platform.DialogManager

/**
 * @param displayManager The device display manager
 */
abstract class BaseSharedLinkMenuHandler(
        private val displayManager: ScreenNavigator,
        private val dialogManager: DialogManager,
        private val localization: MessageResolver,
        private val activityProvider: () -> Activity
        ) : SharedLinkMenuCallback {


    override fun confirmDelete(sharedLink: MediaSharedLink): Boolean {

        if (hasConnection()) {
            // The current activity is cast to ScreenContext for the dialog; the remove button runs
            // deleteLink for this link and the cancel button has no action.
            dialogManager.showTwoButtonDialog(activityProvider() as ScreenContext, null,
                    localization.lookup("delete_media_shared_link_dialog_confirm_message"),
                    localization.lookup("delete_media_shared_link_dialog_remove"),
                    Runnable { deleteLink(sharedLink) },
                    localization.lookup("delete_media_shared_link_dialog_cancel"), null)
        }

        // Returns true even when the connection check fails, so the menu selection counts as
        // handled and no dialog appears.
        return true
    }

    /**
     * Called when the user confirms the deletion of the link.
     */
    abstract fun deleteLink(link: MediaSharedLink)

    private fun hasConnection(): Boolean {

        return displayManager.checkConnection(activityProvider(),
                localization.lookup("no_connection_toast"))
    }

    override fun share(sharedLink: MediaSharedLink): Boolean {
        onShare(sharedLink)
        return true
    }

    /**
     * Called when the user chooses to share the link.
     */
    abstract fun onShare(link: MediaSharedLink)

}
