/*
 * Shows media-store items as thumbnails, marks the ones in the selected list with an overlay, and
 * passes taps on a row to a consumer supplied by the caller. The caller hands in both lists
 * through the constructor or setItems, and every row is redrawn from them. getItemViewType and
 * onCreateViewHolder split rows into video and photo holders, and onBindViewHolder loads the
 * thumbnail, sets the overlay and the listeners, and fills in a duration for videos.
 */
package com.gallavio.android.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bd.com.robi.mydrive.R
import com.bumptech.glide.Glide
import com.gallavio.functional.ValueConsumer
import com.gallavio.manualbackup.MediaStoreItem
import com.gallavio.util.StringUtils

/**
 * Selection is read with selected.contains, so whether a row shows as selected depends on how
 * MediaStoreItem defines equality.
 */
class ManualBackupAdapter(
    private val context: Context,
    private var items: List<MediaStoreItem>,
    private var selected: List<MediaStoreItem>,
    val onBucketSelectedListener: ValueConsumer<MediaStoreItem>
) :
    RecyclerView.Adapter<ManualBackupAdapter.MediaItemHolder>() {

    /**
     * Taps only report the item to onBucketSelectedListener and never change selected here, so the
     * overlay changes only after the caller passes new lists through setItems.
     */
    private class ItemClickListener(
        private val item: MediaStoreItem,
        private val adapter: ManualBackupAdapter,
        holder: ManualBackupAdapter.MediaItemHolder
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            adapter.onBucketSelectedListener.accept(item)
        }
    }

    private class ItemLongClickListener(
        private val item: MediaStoreItem,
        private val adapter: ManualBackupAdapter,
        holder: ManualBackupAdapter.MediaItemHolder
    ) : View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            adapter.onBucketSelectedListener.accept(item)
            // Returning true consumes the long press, so the same gesture does not also fire the
            // click listener and report the item twice.
            return true
        }
    }

    abstract class MediaItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Both properties look the view up with findViewById on each read instead of caching it.
         */
        val imageView: ImageView
            get() = itemView.findViewById(R.id.manual_backup_item_image)
        val selectedOverlay: View
            get() = itemView.findViewById(R.id.manual_backup_item_selectedOverlay)
    }

    private class PhotoHolder(itemView: View) : MediaItemHolder(itemView)

    private class VideoHolder(itemView: View) : MediaItemHolder(itemView) {
        val durationContainer: View
            get() = itemView.findViewById(R.id.manual_backup_item_duration_container)
        val durationText: TextView
            get() = itemView.findViewById(R.id.manual_backup_item_duration)
    }

    /**
     * notifyDataSetChanged rebinds every visible row, which is how a changed selection reaches the
     * overlays.
     */
    fun setItems(items: List<MediaStoreItem>, selected: List<MediaStoreItem>) {
        this.items = items
        this.selected = selected
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // items with a duration are shown as videos
        val viewType = item.duration?.let { 2 }
        return viewType ?: 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaItemHolder {
        // Both branches inflate the same layout, and only the holder class differs, which lets
        // onBindViewHolder find the duration views through a VideoHolder cast.
        return if (viewType == 2) VideoHolder(
            LayoutInflater.from(
                context
            ).inflate(R.layout.vw_manual_backup_item, parent, false)
        ) else PhotoHolder(
            LayoutInflater.from(
                context
            ).inflate(R.layout.vw_manual_backup_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MediaItemHolder, position: Int) {
        val item = items[position]
        val glideRequest = Glide.with(context).load(item.uri).placeholder(R.drawable.common_thumbborder)
        glideRequest.into(holder.imageView)
        val isSelected = selected.contains(item)
        // The overlay is set to GONE on every bind, so a recycled row does not keep an earlier
        // item's overlay.
        holder.selectedOverlay.visibility = if (isSelected) View.VISIBLE else View.GONE
        val itemView = holder.itemView
        // Each bind attaches new listeners holding this position's item, so a recycled view
        // reports its current item.
        itemView.setOnClickListener(ItemClickListener(item, this, holder))
        itemView.setOnLongClickListener(ItemLongClickListener(item, this, holder))
        item.duration?.let { duration ->
            val videoHolder: VideoHolder? = holder as? VideoHolder
            if (videoHolder != null) {
                videoHolder.durationContainer.visibility = View.VISIBLE
                videoHolder.durationText.text = StringUtils.formatDuration(duration)
            }
        }
    }
}
