/*
 * Holds the icon, title and overflow menu views of one file row, looked up once by id so each bind
 * can reuse them without searching the layout again.
 */
package com.gallavio.folders.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import bd.com.robi.mydrive.R

internal class FileViewHolder(view: View) : SelectableViewHolder(view) {
    val icon: ImageView = view.findViewById(R.id.file_basic_image)
    val title: TextView = view.findViewById(R.id.file_basic_text)
    val menu: ActionMenuView = view.findViewById(R.id.file_basic_menu)
}
