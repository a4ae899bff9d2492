/*
 * Looks up the four child views of a shared-link row once, when the holder is created, so the
 * adapter can bind data without repeated findViewById calls; view is the same object as itemView.
 */
package com.gallavio.mediasharedlinks.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.recyclerview.widget.RecyclerView
import bd.com.robi.mydrive.R

class SharedLinkViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val dateRangeText: TextView = itemView.findViewById(R.id.link_date_range_text)
    val itemsCountText: TextView = itemView.findViewById(R.id.link_items_count_text)
    val image: ImageView = itemView.findViewById(R.id.link_image)
    val menu: ActionMenuView = itemView.findViewById(R.id.link_item_menu)

}
