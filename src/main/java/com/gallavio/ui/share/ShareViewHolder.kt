/*
 * Looks up the views of one share card once, when the holder is created, so that ShareAdapter can
 * bind rows without searching the view tree again.
 */
package com.gallavio.ui.share

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import bd.com.robi.mydrive.R

/*
* Contains the view for a given entry in the share list screen
*/
class ShareViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageView: ImageView = itemView.findViewById(R.id.share_entry_image)
    val titleView: TextView = itemView.findViewById(R.id.share_entry_title)
    /**
     * Hidden on every bind and shown only through the more-info toggle.
     */
    val descriptionView: TextView = itemView.findViewById(R.id.share_entry_description)
    val actionButton: TextView = itemView.findViewById(R.id.share_entry_button)
    val moreInfoIcon: ImageView = itemView.findViewById(R.id.moreinfoicon)
    /**
     * Holds the more-info icon and text, and is hidden as a whole for active entries.
     */
    val moreInfoLayout: RelativeLayout = itemView.findViewById(R.id.moreindodescription)
    val moreInfoText: TextView = itemView.findViewById(R.id.moreinfo)
}
