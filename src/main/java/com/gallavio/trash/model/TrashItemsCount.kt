/*
 * Holds trash counts for media and folders, and sums both.
 */
package com.gallavio.trash.model

import java.io.Serializable

class TrashItemsCount(val media: Int, val folder: Int) : Serializable {

    fun getTotalItemsCount(): Int {
        return media + folder;
    }
}
