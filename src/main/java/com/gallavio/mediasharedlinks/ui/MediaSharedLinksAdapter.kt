/*
 * Shows each shared link as a row with its item count, a single date or date range, a cover
 * thumbnail and an overflow menu. A tap on a row goes to the click callback with the displayed
 * date text as title, and menu selections go to the menu callback. The link list changes only
 * through replaceLinks or removeLinkAt, each paired with the matching RecyclerView notification.
 */
package com.gallavio.mediasharedlinks.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.ActionMenuView
import androidx.recyclerview.widget.RecyclerView
import app.media2.ThumbnailLoader
import app.messages.MessageResolver
import bd.com.robi.mydrive.R
import com.gallavio.client.customization.Customization
import com.gallavio.domain.service.ImageLoader
import com.gallavio.domain.service.ImageUrlSource
import com.gallavio.mediasharedlinks.model.MediaSharedLink
import androidx.appcompat.view.SupportMenuInflater
import org.joda.time.DateTime

class MediaSharedLinksAdapter(
        mediaSharedLinks: List<MediaSharedLink>,
        private val context: Context,
        imageLoader: ImageLoader,
        imageUrlProvider: ImageUrlSource,
        customization: Customization,

        private val localization: MessageResolver,
        val sharedMediaLinkMenuCallback: SharedLinkMenuCallback,
        val clickLinkCallback: MediaSharedLinkClickCallback,
        private val itemImageHelper: ThumbnailLoader
) : RecyclerView.Adapter<SharedLinkViewHolder>() {

    /**
     * The private setter keeps every list change inside replaceLinks or removeLinkAt, so the
     * RecyclerView is always notified.
     */
    var mediaSharedLinks: List<MediaSharedLink> = mediaSharedLinks
        private set

    override fun getItemCount(): Int {
        return mediaSharedLinks.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SharedLinkViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.shared_link_view, parent, false)

        return SharedLinkViewHolder(view)
    }

    override fun onBindViewHolder(holder: SharedLinkViewHolder, position: Int) {

        val link = mediaSharedLinks[position]

        holder.itemsCountText.text = localization
                .getMessageForVariant("shared_link_items_count", link.itemsCount)

        // Both timestamps are truncated to the start of their day in the default time zone; for
        // example, 09:00 and 18:00 on one day compare equal and show a single date, while 23:00
        // and 01:00 the next day differ and show a range.
        val dateRange = if (DateTime(link.itemsDateFrom).withTimeAtStartOfDay() !=
                DateTime(link.itemsDateTo).withTimeAtStartOfDay()) {
            // display date range if it spans over several days
            localization
                    .getMessageForIdRange(link.itemsDateFrom, link.itemsDateTo)
        } else {
            // otherwise only display a single date
            localization.lookupId(link.itemsDateTo)
        }

        holder.dateRangeText.text = dateRange

        // The listener captures this link and its computed text on each bind, so a recycled row
        // never opens the link it showed before.
        holder.view.setOnClickListener {
            clickLinkCallback.handleClick(link, dateRange)
        }

        // The cover item's id, name and media type select the thumbnail loaded into the row's
        // image view.
        itemImageHelper.loadThumbnail(link.cover.itemId, link.cover.itemName,
                link.cover.itemMediaType, "", holder.image)

        bindMenu(holder.menu, link)
    }

    fun replaceLinks(newMediaSharedLinks: List<MediaSharedLink>) {
        this.mediaSharedLinks = newMediaSharedLinks
        // Rebinds every visible row, since nothing tells the RecyclerView which entries changed.
        notifyDataSetChanged()
    }

    /**
     * The caller must pass a list that already lacks the removed link, together with that link's
     * index in the old list; otherwise the item count and the removal notification disagree.
     */
    fun removeLinkAt(newMediaSharedLinks: List<MediaSharedLink>, position: Int) {
        this.mediaSharedLinks = newMediaSharedLinks
        notifyItemRemoved(position)
    }

    private fun bindMenu(view: ActionMenuView, link: MediaSharedLink) {

        val menu = view.menu
        // Rows are recycled, so the menu is cleared before inflating; without this each bind would
        // append duplicate items.
        menu.clear()

        SupportMenuInflater(context).inflate(R.menu.menu_media_shared_link, menu)

        // The callback sits on the underlying MenuBuilder and returns the menu callback's result;
        // unknown item ids return false so the selection is left unhandled.
        view.peekMenu().setCallback(object : MenuBuilder.Callback {

            override fun onMenuModeChange(menu: MenuBuilder) {
            }

            override fun onMenuItemSelected(menu: MenuBuilder, menuItem: MenuItem): Boolean {

                return when (menuItem.itemId) {
                    R.id.menuid_share_media_shared_link -> {
                        sharedMediaLinkMenuCallback.share(link)
                    }
                    R.id.menuid_delete_media_shared_link -> {
                        sharedMediaLinkMenuCallback.confirmDelete(link)
                    }
                    else -> false
                }
            }
        })
    }

}
