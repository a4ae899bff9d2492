/*
 * Sealed base for row holders, exposing rootView for click and background changes.
 */
package com.gallavio.folders.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

sealed class SelectableViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

}
