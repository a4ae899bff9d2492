/*
 * Declares Retrofit endpoints for the trash service, returning RxJava Singles. Count endpoints
 * return bodies wrapped in BaseApiWrapper. Emptying the trash returns the raw body so the
 * repository can inspect it for errors itself.
 */
package com.gallavio.trash.sapi

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.trash.model.TrashItemsCount
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.POST

interface TrashSapi {

    @GET("/sapi/trash?action=count")
    fun getItemsCount(): Single<BaseApiWrapper<TrashItemsCount>>

    @POST("/sapi/media/trash?action=empty")
    fun emptyTrash(): Single<ResponseBody>

    /**
     * The four per-type count endpoints share one response type and differ only in the media
     * segment of the path.
     */
    @GET("/sapi/media/picture?action=count&onlysoftdelete=true")
    fun getPictureItemsCount(): Single<BaseApiWrapper<MediaTypeItemsCountResponse>>

    @GET("/sapi/media/video?action=count&onlysoftdelete=true")
    fun getVideoItemsCount(): Single<BaseApiWrapper<MediaTypeItemsCountResponse>>

    @GET("/sapi/media/audio?action=count&onlysoftdelete=true")
    fun getAudioItemsCount(): Single<BaseApiWrapper<MediaTypeItemsCountResponse>>

    @GET("/sapi/media/file?action=count&onlysoftdelete=true")
    fun getFileItemsCount(): Single<BaseApiWrapper<MediaTypeItemsCountResponse>>

}
