package com.gallavio.ui.share

import android.view.View

/*
* Handler for click on a given item
*/
internal class ShareClickListener(private val item: ShareEntry) : View.OnClickListener {

    /**
     * Any click on the card runs the entry's action, whether or not the entry is active.
     */
    override fun onClick(view: View) {
        item.actionCallback.invoke()
    }
}
