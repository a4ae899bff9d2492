package com.gallavio.folders.ui

import android.app.Activity
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import app.messages.MessageResolver
import bd.com.robi.mydrive.R
import com.gallavio.android.controller.BusNotifiedActionModeCallback

/**
 * Manages the lifecycle of an action mode.
 * Callbacks handling actions (selected, deselected) of the action mode
 * are specified at the construction.
 * Calling the [updateState] method with a state featuring multiselect activity
 * will start the action mode. The action bar title and menu items are updated.
 */
class FoldersActionModeManager(
    val localization: MessageResolver,
    val onActionModeDismissed: () -> Unit = {},
    val onSelectAll: () -> Unit = {},
    val onDeselectAll: () -> Unit = {},
    val onShareSelected: () -> Unit = {},
    val onDeleteSelected: () -> Unit = {},
    val onMoveSelected: () -> Unit = {},
    val onRemoveSelected: () -> Unit = {},
    val onDownloadSelected: () -> Unit = {}
) {
    // Non-null only while an action mode is shown; set by startActionMode and cleared in
    // onDestroyActionMode.
    private var actionMode: ActionMode? = null

    // Cache of the folder selection count,
    // needed to produce the action bar multiselect title
    private var selectedFolderCount = 0

    // Cache of the media file selection count
    // needed to produce the action bar multiselect title
    private var selectedFileCount = 0

    // Used to hide the select all action item when everything is selected
    private var totalEntryCount = 0

    // Media used for TRACK_SUBSET entries, involved in share operations
    private var selectedTrackSubsetCount = 0

    /**
     * Depending on the multi select state starts/ends an action mode
     */
    fun updateState(activity: Activity?, state: ModelState) {
        // finish triggers onDestroyActionMode, which clears actionMode, so the later invalidate
        // and setTitle calls see null and do nothing.
        if (actionMode != null && state.isMultiselectActive == false) {
            // Finish an existing action mode after the
            // multi selection mode was turned off
            actionMode?.finish()
        }

        // Starting only when actionMode is null keeps repeated state updates from opening a second
        // action mode.
        if (actionMode == null && state.isMultiselectActive)
            // Start a new action mode
            actionMode = activity?.startActionMode(object : BusNotifiedActionModeCallback() {
                override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    super.onCreateActionMode(mode, menu)

                    mode?.getMenuInflater()?.inflate(R.menu.menu_multiselect_folders, menu)
                    return true
                }

                // With nothing selected and no entries, 0 + 0 == 0 counts as everything selected,
                // so Select All is hidden too.
                override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    super.onPrepareActionMode(mode, menu)
                    // Check what is selected in case something
                    // needs to be shown only for a selection of files
                    val isFolderSelected = selectedFolderCount > 0
                    val isFileSelected = selectedFileCount > 0
                    // Folders and files together count as a mixed selection, which hides share,
                    // move, download and remove.
                    val isFileOnlySelection = !isFolderSelected && isFileSelected

                    // Check total amount of selected files
                    // summing up folders selection and media file selection
                    val isEverythingSelected =
                        selectedFolderCount + selectedFileCount == totalEntryCount

                    // Hide Select None when nothing is selected
                    menu?.findItem(R.id.menuid_multiselect_selectnone)
                        ?.setVisible(isFolderSelected || isFileSelected)
                    // Hide Select All when selection is total
                    menu?.findItem(R.id.menuid_multiselect_selectall)
                        ?.setVisible(!isEverythingSelected)
                    // Enable Share only on selected media files,
                    // UNLESS all selected files are of TRACK_SUBSET type,
                    // as the share function is not available for them
                    menu?.findItem(R.id.menuid_multiselect_share)
                        ?.setVisible(isFileOnlySelection && selectedTrackSubsetCount != selectedFileCount)
                    // Enable Delete if folders, files, or combination
                    // is selected.
                    menu?.findItem(R.id.menuid_multiselect_delete)
                        ?.setVisible(isFolderSelected || isFileSelected)
                    // Enable the move only on files selection
                    menu?.findItem(R.id.menuid_multiselect_move)?.setVisible(isFileOnlySelection)
                    // Enable the download only on files selection
                    menu?.findItem(R.id.menuid_multiselect_download)?.setVisible(isFileOnlySelection)
                    // Enable the Remove from Folder only on files selection
                    menu?.findItem(R.id.menuid_multiselect_remove_from_folder)?.setVisible(isFileOnlySelection)
                    return true
                }

                override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                    super.onActionItemClicked(mode, item)
                    when (item?.itemId) {
                        R.id.menuid_multiselect_selectall -> onSelectAll()
                        R.id.menuid_multiselect_selectnone -> onDeselectAll()
                        R.id.menuid_multiselect_share -> onShareSelected()
                        R.id.menuid_multiselect_delete -> onDeleteSelected()
                        R.id.menuid_multiselect_move -> onMoveSelected()
                        R.id.menuid_multiselect_remove_from_folder -> onRemoveSelected()
                        R.id.menuid_multiselect_download -> onDownloadSelected()
                    }
                    // Returning true reports every click as handled, including ids not matched in
                    // the when.
                    return true
                }


                // Clearing actionMode here lets the next multiselect state start a fresh mode,
                // whether the mode was closed by the user or by finish.
                override fun onDestroyActionMode(mode: ActionMode?) {
                    super.onDestroyActionMode(mode)
                    actionMode = null
                    onActionModeDismissed()
                }
            })

        // The counts are cached only after the start call, but onPrepareActionMode runs later on
        // invalidate, so it reads these fresh values.
        selectedFolderCount = state.selectedFolderGuids.size
        selectedFileCount = state.selectedFilesGuids.size
        selectedTrackSubsetCount = state.selectedTrackSubsetGuids.size
        totalEntryCount = state.entries.size

        // Actions in the multiselect action mode only make sense if files or folders are selected.
        // Otherwise, it's just a clear action mode menu
        actionMode?.invalidate()
        // Example: 2 folders and 3 files give the variant message for 5; a count of zero falls
        // back to the plain prompt.
        actionMode?.setTitle(
            if (selectedFolderCount + selectedFileCount > 0) {
                localization.getMessageForVariant(
                    "actionbar_items_selected",
                    selectedFolderCount + selectedFileCount
                )
            } else {
                localization.lookup("actionbar_select_items")
            }
        )
    }
}
