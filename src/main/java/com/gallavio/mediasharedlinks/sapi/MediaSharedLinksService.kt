/*
 * Contract for listing shared media links page by page, 100 per page by default, and deleting
 * links by id.
 */
package com.gallavio.mediasharedlinks.sapi

import com.gallavio.mediasharedlinks.model.MediaSharedLink
import io.reactivex.Completable
import io.reactivex.Single

interface MediaSharedLinksService {

    fun getMediaSharedLinks(limit: Int = 100, cursor: String? = null): Single<List<MediaSharedLink>>

    fun deleteLinks(linkIds: List<Long>): Completable
}
