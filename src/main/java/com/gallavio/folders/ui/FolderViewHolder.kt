/*
 * Holds a folder row's image, name and menu views, looked up once at creation so each bind can
 * reach them without searching the view tree.
 */
package com.gallavio.folders.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import bd.com.robi.mydrive.R

class FolderViewHolder(view: View) : SelectableViewHolder(view) {
    val imageView: ImageView = view.findViewById(R.id.folder_basic_image)
    val nameView: TextView = view.findViewById(R.id.folder_basic_text)
    val menuView: ActionMenuView = view.findViewById(R.id.folder_basic_menu)
}
