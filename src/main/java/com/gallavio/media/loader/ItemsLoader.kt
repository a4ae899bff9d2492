/*
 * Contract for sources that emit lists of media items.
 */
package com.gallavio.media.loader

import com.gallavio.media.model.Item
import io.reactivex.Observable

interface ItemsLoader {

    fun load(): Observable<List<Item>>

}
