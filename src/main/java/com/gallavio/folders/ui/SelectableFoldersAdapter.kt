/*
 * Adds selection behaviour on top of a FoldersAdapter, which keeps the entries and does the view
 * creation and main binding. Item count, view types and holder creation are passed straight
 * through, so positions here always match the inner adapter's entries. On each bind the row gets a
 * long-click handler, a selected or unselected background and a menu that is hidden in selection
 * mode. After that the inner adapter binds the same holder. The selection flag and predicates are
 * only read during binding.
 */
package com.gallavio.folders.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import app.media2.ThumbnailLoader
import bd.com.robi.mydrive.R
import com.gallavio.client.customization.Customization
import com.gallavio.domain.service.ImageLoader
import com.gallavio.domain.service.ImageUrlSource
import com.gallavio.folders.FoldersViewRepository.DatedEntry
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import com.gallavio.folders.FoldersViewRepository.ItemEntry as Item
import com.gallavio.folders.securelinks.SecureLinksStatus

/**
 * By default selection mode is off, no entry counts as selected and long presses do nothing.
 */
class SelectableFoldersAdapter(
        private val adapter: FoldersAdapter,
        private val itemLongClickHandler: (Item) -> Unit = {},
        private val folderLongClickHandler: (FolderEntry) -> Unit = {},
        private var isFileSelected: (Item) -> Boolean = { _ -> false },
        private var isFolderSelected: (FolderEntry) -> Boolean = { _ -> false },
        private var selectionMode: Boolean = false
) : RecyclerView.Adapter<SelectableViewHolder>() {
    // Builds the inner FoldersAdapter from the content arguments; selection mode is not a
    // parameter here, so it starts off.
    constructor(
            entries: List<DatedEntry>,
            context: Context,
            itemClickHandler: (Item) -> Unit,
            folderClickHandler: (FolderEntry) -> Unit,
            folderItemActions: FolderItemActions?,
            fileItemActions: FileItemActions?,
            imageLoader: ImageLoader,
            imageUrlProvider: ImageUrlSource,
            customization: Customization,
            itemImageHelper: ThumbnailLoader,
            secureShareFolderFeatureCompat: SecureLinksStatus,
            itemLongClickHandler: (Item) -> Unit = {},
            folderLongClickHandler: (FolderEntry) -> Unit = {},
            isFileSelected: (Item) -> Boolean = { _ -> false },
            isFolderSelected: (FolderEntry) -> Boolean = { _ -> false }
    ) : this(
            FoldersAdapter(
                    entries,
                    context,
                    itemClickHandler,
                    folderClickHandler,
                    folderItemActions,
                    fileItemActions,
                    imageLoader,
                    imageUrlProvider,
                    customization,
                    itemImageHelper,
                    secureShareFolderFeatureCompat
            ),
            itemLongClickHandler,
            folderLongClickHandler,
            isFileSelected,
            isFolderSelected
    )

    override fun getItemCount() = adapter.itemCount

    override fun getItemViewType(position: Int) = adapter.getItemViewType(position)

    // Replaces the flag and both predicates together; rows already on screen keep their old look
    // until they are bound again.
    fun setSelectionMode(
            enabled: Boolean,
            foldersSelection: (FolderEntry) -> Boolean,
            filesSelection: (Item) -> Boolean
    ) {
        selectionMode = enabled
        isFileSelected = filesSelection
        isFolderSelected = foldersSelection
    }

    // Read from the inner adapter on each access, so it reflects that adapter's current list.
    val entries
        get() = adapter.entries

    // Binding casts to FolderViewHolder for type 0 and FileViewHolder for type 1, so the inner
    // adapter must return those holder types or the casts throw.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = adapter.onCreateViewHolder(
            parent,
            viewType
    )

    override fun onBindViewHolder(holder: SelectableViewHolder, position: Int) {
        // view type 0 is a folder, 1 is a file
        when (getItemViewType(position)) {
            0 -> {
                // The cast assumes the inner adapter reports type 0 only for a FolderEntry.
                val entry = entries[position] as FolderEntry
                (holder as FolderViewHolder).let {
                    it.rootView.setOnLongClickListener {
                        folderLongClickHandler.invoke(entry)
                        // Returning true marks the long press as consumed, so the view does not
                        // also deliver a click on release.
                        true
                    }
                    // The predicate is checked once per bind: a selected folder gets the overlay
                    // colour, any other gets the unselected background.
                    it.rootView.setBackgroundColor(resolveItemBackgroundColor { isFolderSelected.invoke(entry) })
                    it.menuView.visibility =
                            if (selectionMode) {
                                // INVISIBLE rather than GONE keeps the menu's space, so the row
                                // layout doesn't shift when selection mode toggles.
                                View.INVISIBLE
                            } else {
                                View.VISIBLE
                            }
                }
            }
            1 -> {
                // Same pattern as folders, using the file predicate and the file long-click
                // handler.
                val entry = entries[position] as Item
                (holder as FileViewHolder).let {
                    it.rootView.setOnLongClickListener {
                        itemLongClickHandler.invoke(entry)
                        true
                    }
                    it.rootView.setBackgroundColor(resolveItemBackgroundColor { isFileSelected.invoke(entry) })
                    it.menu.visibility =
                            if (selectionMode) {
                                View.INVISIBLE
                            } else {
                                View.VISIBLE
                            }
                }
            }
        }
        // The inner adapter binds after the selection state is set on the holder.
        adapter.onBindViewHolder(holder, position)
    }

    // Colours come from the inner adapter's context, so they follow that context's resources.
    @ColorInt
    private fun resolveItemBackgroundColor(condition: () -> Boolean) =
            if (condition.invoke()) {
                adapter.context.resources.getColor(R.color.folders_selected_item_overlay)
            } else {
                adapter.context.resources.getColor(R.color.folders_unselected_item_background)
            }
}
