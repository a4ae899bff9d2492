/*
 * Shows a flat list of folder and file entries, using one of two row delegates depending on the
 * entry's type. getItemViewType maps each position to FOLDER_TYPE or FILE_TYPE, the delegates map
 * pairs each type with its delegate, and that delegate inflates a row and binds it from entries at
 * the same index. Each bind wires the row click to the folder or file handler and rebuilds the
 * row's overflow menu, so the menu matches the current entry and feature flags. setEntries
 * replaces the whole list and refreshes every row.
 */
package com.gallavio.folders.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.view.SupportMenuInflater
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.ActionMenuView
import app.media2.ThumbnailLoader
import bd.com.robi.mydrive.R
import com.gallavio.client.customization.Customization
import com.gallavio.domain.service.ImageLoader
import com.gallavio.domain.service.ImageUrlSource
import com.gallavio.folders.FoldersViewRepository.DatedEntry
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import com.gallavio.folders.FoldersViewRepository.ItemEntry as Item
import com.gallavio.folders.securelinks.SecureLinksStatus
import com.gallavio.util.adapter.BaseDelegateAdapter

/**
 * folderActions and fileActions may be null; a null value hides that kind of row's overflow menu
 * instead of filling it.
 */
class FoldersAdapter(
    entries: List<DatedEntry>,
    val context: Context,
    val itemClickHandler: (Item) -> Unit,
    val folderClickHandler: (FolderEntry) -> Unit,
    val folderActions: FolderItemActions?,
    val fileActions: FileItemActions?,
    imageLoader: ImageLoader,
    imageUrlProvider: ImageUrlSource,
    customization: Customization,
    val itemImageHelper: ThumbnailLoader,
    private val secureShareFolderFeatureCompat: SecureLinksStatus
) : BaseDelegateAdapter<SelectableViewHolder>() {

    /**
     * The private setter makes setEntries the only way to replace the list, so every replacement
     * is followed by a refresh.
     */
    var entries: List<DatedEntry> = entries
        private set

    private val folderDelegate = object : ItemDelegate<FolderViewHolder, SelectableViewHolder>() {
        override fun bindItem(holder: FolderViewHolder, entryPosition: Int) {
            // The cast holds because getItemViewType sends only FolderEntry positions to this
            // delegate.
            val folderEntry = entries[entryPosition] as FolderEntry
            val directoryName = folderEntry.name
            holder.nameView.text = directoryName

            // Shared folders get the multiple-users icon; all other folders get the plain folder
            // icon.
            val imageRes = if (folderEntry.isShared) {
                R.drawable.ic_multipleusers
            } else {
                R.drawable.ic_folder_item
            }
            holder.imageView.setImageResource(imageRes)

            // The listener is set again on every bind so a recycled row calls back with its
            // current entry, not one it showed earlier.
            holder.rootView.setOnClickListener {
                folderClickHandler(folderEntry)
            }
            buildFolderMenu(holder.menuView, folderEntry)
        }

        override fun inflateView(parent: ViewGroup): FolderViewHolder {
            return FolderViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.view_folder_basic, parent, false)
            )
        }
    }

    private val fileDelegate = object : ItemDelegate<FileViewHolder, SelectableViewHolder>() {
        override fun bindItem(holder: FileViewHolder, entryPosition: Int) {
            // Every non-folder entry must be an ItemEntry, because getItemViewType sends all other
            // entries here and this cast expects that type.
            val fileEntry = entries[entryPosition] as Item
            val fileName = fileEntry.name
            holder.title.text = fileName

            loadThumbnail(fileEntry, holder.icon)

            holder.rootView.setOnClickListener { itemClickHandler(fileEntry) }
            buildFileMenu(holder.menu, fileEntry)
        }

        override fun inflateView(parent: ViewGroup): FileViewHolder {
            return FileViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.view_file_basic, parent, false)
            )
        }

        fun loadThumbnail(entry: Item, imageView: ImageView) {
            // The guid string is parsed as a Long node id; Kotlin's toLong throws
            // NumberFormatException if it is not a decimal number.
            val nodeId = entry.guid.toLong()
            itemImageHelper.loadThumbnail(
                nodeId,
                entry.name,
                entry.mediaType,
                entry.etag,
                imageView
            )
        }
    }

    /**
     * A new map is built on each read, but it always holds the same two delegate objects, so
     * lookups stay consistent.
     */
    override val delegates: Map<Int, ItemDelegate<*, SelectableViewHolder>> get() {
        return mapOf(
            FOLDER_TYPE to folderDelegate,
            FILE_TYPE to fileDelegate
        )
    }

    override fun getItemCount() = entries.size

    /**
     * Any entry that is not a FolderEntry is treated as a file row.
     */
    override fun getItemViewType(position: Int) = when (entries[position]) {
        is FolderEntry -> FOLDER_TYPE
        else -> FILE_TYPE
    }

    fun setEntries(entries: List<DatedEntry>) {
        this.entries = entries
        // Rebinds every row without diffing, which also rebuilds every row's menu.
        notifyDataSetChanged()
    }

    /**
     * Inflates the full folder menu, then removes items that do not apply. For example, a shared
     * folder with link sharing on and secure links available keeps share link, delete link and
     * manage-with-permissions but loses share-with-permissions; an unshared folder with link
     * sharing off loses share link, delete link and manage, keeping share-with-permissions if
     * secure links are available. Removing an id that is already gone does nothing.
     */
    private fun buildFolderMenu(menuView: ActionMenuView, entry: FolderEntry) {
        if (folderActions == null) {
            // With no folder actions nothing could handle a selection, so the menu is hidden and
            // nothing is inflated.
            menuView.visibility = View.GONE
            return
        }
        // Clearing first stops a recycled row from keeping items from its previous bind underneath
        // the fresh inflate.
        menuView.menu.clear()
        val inflater = SupportMenuInflater(context)
        inflater.inflate(R.menu.menu_folders_folder_entry, menuView.menu)

        if (!folderActions.isLinkSharingEnabled()) {
            menuView.menu.removeItem(R.id.menuid_share_link_folder)
            menuView.menu.removeItem(R.id.menuid_delete_link_folder)
        }

        if (!secureShareFolderFeatureCompat.isAvailable()) {
            menuView.menu.removeItem(R.id.menuid_share_link_folder_with_permissions)
            menuView.menu.removeItem(R.id.menuid_share_manage_link_folder_with_permissions)
        }

        // Shared folders offer managing their link, other folders offer creating one
        if (entry.isShared) {
            menuView.menu.removeItem(R.id.menuid_share_link_folder_with_permissions)
        } else {
            menuView.menu.removeItem(R.id.menuid_share_manage_link_folder_with_permissions)
        }

        // Only shared folders keep the delete-link item.
        if (!entry.isShared) {
            menuView.menu.removeItem(R.id.menuid_delete_link_folder)
        }

        // The callback captures this bind's entry; each handler's Boolean result reports whether
        // the selection was handled, and unknown ids report false.
        menuView.peekMenu().setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                return when (item.itemId) {
                    R.id.menuid_delete_folder -> folderActions.onDeleteFolder(entry)
                    R.id.menuid_delete_link_folder -> folderActions.onDeleteLink(entry)
                    R.id.menuid_rename_folder -> folderActions.onRenameFolder(entry)
                    R.id.menuid_share_link_folder -> folderActions.onShareLink(entry)
                    // The second argument is false here and true only for the manage item below.
                    R.id.menuid_share_link_folder_with_permissions -> folderActions.onShareLinkWithPermissions(entry, false)
                    R.id.menuid_share_manage_link_folder_with_permissions -> folderActions.onShareLinkWithPermissions(entry, true)
                    else -> false
                }
            }

            override fun onMenuModeChange(menu: MenuBuilder) {}
        })
    }

    private fun buildFileMenu(menuView: ActionMenuView, entry: Item) {
        // Cleared before the null check, so a hidden file menu also loses items from an earlier
        // bind.
        menuView.menu.clear()
        if (fileActions == null) {
            menuView.visibility = View.GONE
            return
        }

        val inflater = SupportMenuInflater(context)
        inflater.inflate(R.menu.menu_folders_file_entry, menuView.menu)

        // Same pattern as the folder menu: the callback captures this entry and passes each
        // handler's result back as handled or not.
        menuView.peekMenu().setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                return when (item.itemId) {
                    R.id.menuid_download -> fileActions.onDownloadFile(entry)
                    R.id.menuid_delete -> fileActions.onDeleteFile(entry)
                    R.id.menuid_move_to_folder -> fileActions.onMoveToFolder(entry)
                    R.id.menuid_remove_from_folder -> fileActions.onRemoveFromFolder(entry)
                    else -> false
                }
            }

            override fun onMenuModeChange(menu: MenuBuilder) {}
        })
    }

    companion object {
        /**
         * The two values only need to differ; they key the delegates map and are returned by
         * getItemViewType.
         */
        private const val FOLDER_TYPE = 0
        private const val FILE_TYPE = 1
    }

}
