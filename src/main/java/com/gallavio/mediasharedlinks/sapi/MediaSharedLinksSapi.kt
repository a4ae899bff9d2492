/*
 * Retrofit declarations of two shared-link server calls: a paged list read by limit and cursor,
 * and a delete whose request goes inside BaseApiWrapper and whose raw body comes back unparsed.
 */
package com.gallavio.mediasharedlinks.sapi

import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MediaSharedLinksSapi {

    @GET("/sapi/media/set?action=list-media-sets")
    fun getMediaLinks(
            @Query("limit") limit: Int,
            @Query("cursor") cursor: String?
    ): Single<BaseApiWrapper<MediaGetLinksResponse>>

    @POST("/sapi/media/set?action=delete")
    fun deleteMediaLinks(
            @Body request: BaseApiWrapper<DeleteMediaLinksRequest>
    ): Single<ResponseBody>
}
