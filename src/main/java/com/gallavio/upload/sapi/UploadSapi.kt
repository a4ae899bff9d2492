package com.gallavio.upload.sapi

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.upload.model.RemoteBinaryLengthError
import com.gallavio.upload.model.UploadResponse
import com.gallavio.upload.model.UploadSaveMetadataRequest
import com.gallavio.upload.model.UploadSaveMetadataResponse
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Apis for uploading the actual bytes of the content
 */
interface UploadSapi {

    /**
     * Retrieves the length of the file on the backend so we can find the offset to resume the upload from
     */
    @POST("/sapi/upload/{mediaType}?action=save")
    fun getRemoteBinaryLength(
        @Path(value = "mediaType") mediaType: String,
        @HeaderMap headers: Map<String, String>
    ): Single<Response<RemoteBinaryLengthError>>

    /**
     * Uploads the file
     */
    @POST("/sapi/upload/{mediaType}?action=save&lastupdate=true")
    fun upload(
        @Path(value = "mediaType") mediaType: String,
        @Body body: RequestBody,
        @Query("acceptasynchronous") acceptAsynchronous: Boolean,
        @HeaderMap headers: Map<String, String>
    ): Call<UploadResponse>

    /**
     * Saves the metadata of the media file on the backend
     */
    @POST("/sapi/upload/{mediaType}?action=save-metadata")
    fun saveMetadata(
        @Path(value = "mediaType") mediaType: String,
        @Body requestBody: BaseApiWrapper<UploadSaveMetadataRequest>
    ): Single<UploadSaveMetadataResponse>


    /**
     * Empty holder; it adds no members to the interface.
     */
    companion object SingletonHolder {
    }
}
