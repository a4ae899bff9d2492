/*
 * Keeps the row's root, name and image views, each found by id once per holder.
 */
package com.gallavio.media.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bd.com.robi.mydrive.R

class MediaItemViewHolder(view: View): RecyclerView.ViewHolder(view) {

    val rootView: View = view
    val nameView: TextView = view.findViewById(R.id.item_name)
    val imageView: ImageView = view.findViewById(R.id.item_image)

}
