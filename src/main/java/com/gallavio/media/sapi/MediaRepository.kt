/*
 * Declares the media operations the app relies on; getItemsForFolder and validateItems return
 * their results directly, while every other operation returns an RxJava Single.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.media.model.Item
import com.gallavio.media.model.ItemValidationStatus

import io.reactivex.Single

interface MediaRepository {

    fun getItemsForFolder(folderId: Long?, limit: Long?, offset: Long?): GetMediaWrapper
    fun hasItems(): Single<Boolean>
    fun validateItems(itemIds: List<Long>): List<ItemValidationStatus>
    fun getItemsSharedViaLink(setId: Long): Single<List<Item>>
    fun getPicOfTheDay(): Single<List<Item>>

    fun getTwins(
        size: Long,
        name: String,
        type: String
    ): Single<List<Long>>

    /**
     * Takes the same inputs as getTwins; MediaSapiRepository differs between the two only in how
     * the request is sent.
     */
    fun getTwinsCompat(
        size: Long,
        name: String,
        type: String
    ): Single<List<Long>>

    fun importPicOfTheDay(): Single<List<Item>>

}
