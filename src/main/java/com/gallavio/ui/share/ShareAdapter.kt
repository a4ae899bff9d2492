/*
 * Binds a fixed list of ShareEntry items to share cards in a RecyclerView. For each row,
 * onBindViewHolder asks the entry's activateCallback whether it is active. It then tints the icon,
 * shows or hides the action button and the more-info area, and sets the click listeners.
 * toggleDetails opens and closes the description.
 */
package com.gallavio.ui.share

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import bd.com.robi.mydrive.R

import com.gallavio.android.TintHelper

/*
* Adapter for the share entries list
*/
class ShareAdapter(
    private val model: List<ShareEntry>,
    private val context: Context
) : RecyclerView.Adapter<ShareViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareViewHolder =
        ShareViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.view_share_card, parent, false))

    override fun onBindViewHolder(holder: ShareViewHolder, position: Int) {
        val item = model[position]
        // The callback runs on every bind, so a change in active state shows only once the row is
        // bound again.
        val isActive = item.activateCallback.invoke()

        holder.titleView.text = item.title
        holder.imageView.setImageDrawable(createTintedIcon(item.imageId, isActive))
        // An active entry hides both the action button and the more-info area, and an inactive
        // entry shows both.
        if (isActive) {
            holder.actionButton.visibility = View.GONE
            holder.moreInfoLayout.visibility = View.GONE
        } else {
            holder.actionButton.visibility = View.VISIBLE
            holder.moreInfoLayout.visibility = View.VISIBLE
        }
        // The description is hidden on every bind, so a recycled holder does not keep an earlier
        // row's expanded text.
        holder.descriptionView.visibility = View.GONE
        holder.actionButton.text = item.actionText
        holder.descriptionView.text = item.description
        // A click anywhere on the card runs the entry's actionCallback through ShareClickListener.
        holder.itemView.setOnClickListener(ShareClickListener(item))
        // The icon and the text call the same toggle, so tapping either one flips the same
        // description.
        holder.moreInfoIcon.setOnClickListener {
            toggleDetails(holder.descriptionView, holder.moreInfoText, holder.moreInfoIcon)
        }
        holder.moreInfoText.setOnClickListener {
            toggleDetails(holder.descriptionView, holder.moreInfoText, holder.moreInfoIcon)
        }
    }

    /**
     * The only state is the description's current visibility: a visible description becomes gone
     * with the "more" icon and text, and otherwise it becomes visible with the "less" ones.
     */
    private fun toggleDetails(
        descriptionView: TextView,
        moreInfoText: TextView,
        moreInfoIcon: ImageView
    ) {
        if (descriptionView.visibility == View.VISIBLE) {
            descriptionView.visibility = View.GONE
            moreInfoIcon.setImageResource(R.drawable.icn_more2)
            moreInfoText.setText(R.string.common_more)
        } else {
            descriptionView.visibility = View.VISIBLE
            moreInfoIcon.setImageResource(R.drawable.icn_less2)
            moreInfoText.setText(R.string.common_less)
        }
    }

    override fun getItemCount() = model.size

    /**
     * Loads the drawable without a theme and tints it with the colour that resolveIconColor picks.
     */
    private fun createTintedIcon(@DrawableRes imageId: Int, isActive: Boolean): Drawable = TintHelper.tintDrawable(
        ResourcesCompat.getDrawable(context.resources, imageId, null),
        resolveIconColor(isActive)
    )

    /**
     * Active entries get the accent colour, and inactive ones get the very light foreground
     * colour.
     */
    @ColorInt
    private fun resolveIconColor(isActive: Boolean): Int = context.resources.getColor(
        if (isActive) {
            R.color.accent
        } else {
            R.color.custom_main_foreground_very_light_color
        }
    )
}
