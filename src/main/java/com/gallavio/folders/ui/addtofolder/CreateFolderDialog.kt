/*
 * Asks for a new folder name after a connection check, and hands the trimmed name to handler only
 * when it is not blank. If the check fails, nothing is shown and handler is never called.
 */
package com.gallavio.folders.ui.addtofolder

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.gallavio.client.controller.Controller
import com.gallavio.platform.PlatformLocator

class CreateFolderDialog {
    fun showCreateFolderDialog(activity: FragmentActivity, handler: (String) -> Unit) {
        if (!isConnectionAvailable(activity)) {
            return
        }
        val coreServices = Controller.getInstance().localization
        PlatformLocator.getScheduler().showInputDialog(activity,
            coreServices.lookup("create_folder_dialog_title"),
            null,
            false,
            coreServices.lookup("create_folder_dialog_ok"), { name ->
                if (name.trim().isEmpty()) {
                    Controller.getInstance().displayManager
                        .showLongToast(Controller.getInstance().localization.lookup("create_folder_dialog_empty_name"))
                } else {
                    handler(name.trim())
                }
            }, coreServices.lookup("create_folder_dialog_cancel"), null)
    }

    private fun isConnectionAvailable(activity: Activity): Boolean {
        return Controller.getInstance().displayManager
            .checkConnection(activity, Controller.getInstance().localization.lookup("no_connection_toast"))
    }
}
