package com.gallavio.ui.share

import androidx.annotation.DrawableRes

/*
* Represents a dynamic entry in the share screen
*/
data class ShareEntry(
        @DrawableRes val imageId: Int,
        val title: String,
        val description: String,
        val actionText: String,
        val actionCallback: () -> Unit,
        val activateCallback: () -> Boolean
)
