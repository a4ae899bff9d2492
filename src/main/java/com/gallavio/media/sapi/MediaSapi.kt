/*
 * Declares the Retrofit endpoints of the media service, all under the /sapi/media path, and
 * MediaSapiRepository builds its implementation through a ServiceFactory. Request and reply bodies
 * are wrapped in BaseApiWrapper. Most methods return an RxJava Single, but getItemsForFolder and
 * getValidationStatus return a Call that the caller must run itself, as the repository does with
 * execute.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.GetItemsSharedViaLinkSetWrapper
import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.media.model.GetPicturesWrapper
import com.gallavio.media.model.GetTwinsWrapper
import com.gallavio.media.model.ItemValidationStatusWrapper
import com.gallavio.media.model.MetadataRequest
import com.gallavio.media.model.TimelineRequest
import com.gallavio.media.model.TimelineResponse
import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.Single

import java.io.Serializable

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MediaSapi {

    /**
     * Every parameter defaults to null, and Retrofit omits a query parameter whose value is null,
     * so hasItems can pass only limit and body.
     */
    @POST("/sapi/media?action=get")
    fun getItems(
        @Query("limit") limit: Long? = null,
        @Query("origins") origins: List<String>? = null,
        @Body body: BaseApiWrapper<FieldRequest>? = null,
        @Query("offset") offset: Long? = null
    ): Single<BaseApiWrapper<GetMediaWrapper>>

    @POST("/sapi/media?action=get")
    fun getItemsByIds(
        @Body body: BaseApiWrapper<MetadataRequest>
    ): Single<BaseApiWrapper<GetMediaWrapper>>

    /**
     * Shares the action=get URL with getItems and getItemsByIds but returns a Call, so the
     * repository can run it synchronously; a null folderid, limit or offset is left out of the
     * query.
     */
    @POST("/sapi/media?action=get")
    fun getItemsForFolder(
        @Body json: BaseApiWrapper<MetadataRequest>,
        @Query("folderid") folderId: Long?,
        @Query("limit") limit: Long?,
        @Query("offset") offset: Long?
    ): Call<BaseApiWrapper<GetMediaWrapper>>

    @GET("/sapi/media/set?action=get&items=true")
    fun getItemsSharedViaLink(
        @Query("id") id: Long
    ): Single<BaseApiWrapper<GetItemsSharedViaLinkSetWrapper>>

    @GET("/sapi/media/picoftheday?action=get")
    fun getPicOfTheDay(): Single<BaseApiWrapper<GetMediaWrapper>>

    @POST("/sapi/media/picture?action=get")
    fun getPictures(
        @Body body: BaseApiWrapper<MetadataRequest>,
        @Query("limit") limit: Long,
        @Query("offset") offset: Long
    ): Single<BaseApiWrapper<GetPicturesWrapper>>

    @POST("/sapi/media/timeline?action=get")
    fun getTimeline(
        @Body body: BaseApiWrapper<TimelineRequest>
    ): Single<BaseApiWrapper<TimelineResponse>>

    /**
     * Sends the twin lookup as a form-encoded POST body, whereas getTwinsCompat sends the same
     * three values as query parameters on a GET.
     */
    @FormUrlEncoded
    @POST("/sapi/media/twins")
    fun getTwins(
        @Field("size") size: Long,
        @Field("name") name: String,
        @Field("type") type: String
    ): Single<BaseApiWrapper<GetTwinsWrapper>>

    @GET("/sapi/media/twins")
    fun getTwinsCompat(
        @Query("size") size: Long,
        @Query("name") name: String,
        @Query("type") type: String
    ): Single<BaseApiWrapper<GetTwinsWrapper>>

    @POST("/sapi/media?action=get-validation-status")
    fun getValidationStatus(
        @Body items: BaseApiWrapper<ItemValidationStatusWrapper>
    ): Call<BaseApiWrapper<ItemValidationStatusWrapper>>

    @GET("/sapi/media/picoftheday?action=import")
    fun importPicOfTheDay(): Single<BaseApiWrapper<GetMediaWrapper>>

    /**
     * Lists the field names the server should return; hasItems asks for only name.
     */
    data class FieldRequest(val fields: List<String>): Serializable
}
