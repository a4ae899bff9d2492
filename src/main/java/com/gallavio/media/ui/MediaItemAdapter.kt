/*
 * Shows media items in a RecyclerView. Each row is inflated from a layout and wrapped in a
 * MediaItemViewHolder, then bound to the item at its position with its name, a click handler and a
 * thumbnail load. The whole list is swapped through updateItems.
 */
package com.gallavio.media.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.media2.ThumbnailLoader
import bd.com.robi.mydrive.R
import com.gallavio.media.model.Item

class MediaItemAdapter(
    private val context: Context,
    items: List<Item>,
    private val itemClickHandler: (Item) -> Unit,
    private val itemImageHelper: ThumbnailLoader
) : RecyclerView.Adapter<MediaItemViewHolder>() {

    var items = items
        private set

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: MediaItemViewHolder, position: Int) {
        val item = items[position]

        holder.nameView.text = item.name
        // Reset on every bind, so a recycled row reports its newly bound item.
        holder.rootView.setOnClickListener { itemClickHandler.invoke(item) }

        itemImageHelper.loadThumbnail(item, holder.imageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaItemViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.media_item_view, parent, false)
        return MediaItemViewHolder(view)
    }

    fun updateItems(items: List<Item>) {
        this.items = items
        // Rebinds every visible row, since no diff is computed.
        notifyDataSetChanged()
    }
}
