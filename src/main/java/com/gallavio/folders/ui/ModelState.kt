/*
 * Holds one immutable snapshot of the folder screen: the current path, its entries, loading and
 * connection flags, and selected guids. The derived properties read the path, or combine the
 * multiselect flag with the selections.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.FolderPath
import com.gallavio.folders.FoldersViewRepository.DatedEntry

data class ModelState(
    val currentPath: FolderPath = FolderPath.EMPTY,
    val entries: List<DatedEntry> = emptyList(),
    val isLoading: Boolean = true,
    val isConnected: Boolean = true,
    val selectedFolderGuids: Set<String> = emptySet(),
    val selectedFilesGuids: Set<String> = emptySet(),
    val selectedTrackSubsetGuids: Set<String> = emptySet(),
    val isMultiselect: Boolean = false
) {

    val currentFolderGuid get() = currentPath.guid()

    val hasParent get() = currentPath.hasParent()

    /**
     * Active when the flag is set or any folder or file is selected; selectedTrackSubsetGuids is
     * not counted.
     */
    val isMultiselectActive get() = this.isMultiselect
            || this.selectedFilesGuids.isNotEmpty() || this.selectedFolderGuids.isNotEmpty()
}
