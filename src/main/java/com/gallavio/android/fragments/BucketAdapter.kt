/*
 * Shows a fixed list of media store buckets in a RecyclerView, one row per bucket, with its cover
 * image, name and item count, and reports a tapped row's bucket to the listener.
 * onCreateViewHolder inflates the row layout. onBindViewHolder fills the row through the holder's
 * view accessors, loads the cover with Glide using a placeholder drawable, and wires the click.
 * The list is read by position and never changed here.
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
import com.gallavio.manualbackup.MediaStoreBucket

internal class BucketAdapter(
    private val context: Context,
    private val buckets: List<MediaStoreBucket>,
    val onBucketSelectedListener: ValueConsumer<MediaStoreBucket>
) : RecyclerView.Adapter<BucketAdapter.BucketViewHolder>() {

    override fun onBindViewHolder(holder: BucketViewHolder, position: Int) {
        val bucket = buckets[position]
        Glide.with(context)
            .load(bucket.coverUri)
            .placeholder(R.drawable.common_thumbborder)
            .into(holder.imageView)
        holder.nameView.text = bucket.name
        holder.countView.text = bucket.count.toString()
        // The listener is set again on every bind, so a recycled row reports the bucket it is
        // bound to now, not the one it showed before.
        holder.itemView.setOnClickListener { onBucketSelectedListener.accept(bucket) }
    }

    override fun getItemCount(): Int {
        return buckets.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BucketViewHolder {
        val view = LayoutInflater.from(context).inflate(
            R.layout.vw_manual_backup_bucket,
            parent,
            false
        )
        return BucketViewHolder(view)
    }

    /**
     * Each accessor calls findViewById on every read; no view reference is cached in the holder.
     */
    class BucketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val countView: TextView
            get() = itemView.findViewById(R.id.manual_backup_bucket_count)

        val imageView: ImageView
            get() = itemView.findViewById(R.id.manual_backup_bucket_image)

        val nameView: TextView
            get() = itemView.findViewById(R.id.manual_backup_bucket_name)
    }
}
