/*
 * Retrofit interface for the folder and folder-link endpoints; each method returns an RxJava
 * Single, so the HTTP call runs only once it is subscribed to. Request bodies are always wrapped
 * in BaseApiWrapper. Responses differ: some are wrapped the same way, some are raw ResponseBody
 * and some are bare response types, so each caller has to unwrap its own result. The action query
 * parameter picks the operation, and several methods share both a path and an action.
 */
package com.gallavio.folder.sapi

import com.gallavio.folder.model.AddToFolderRequest
import com.gallavio.folder.model.CreateFolderRequest
import com.gallavio.folder.model.CreateFolderResponse
import com.gallavio.folder.model.CreateLinkToFolderRequest
import com.gallavio.folder.model.CreateLinkToFolderRequestBackCompat
import com.gallavio.folder.model.CreateLinkToFolderResponse
import com.gallavio.folder.model.DeleteFolderRequest
import com.gallavio.folder.model.DeleteFolderResponse
import com.gallavio.folder.model.FolderDeleteLinksRequest
import com.gallavio.folder.model.FolderDeleteLinksResponse
import com.gallavio.folder.model.FolderGetLinksRequest
import com.gallavio.folder.model.FolderGetLinksResponse
import com.gallavio.folder.model.FolderWrapper
import com.gallavio.folder.model.GetFoldersRequest
import com.gallavio.folder.model.RemoveFromFolderRequest
import com.gallavio.folder.model.RenameFolderRequest
import com.gallavio.folder.model.RenameFolderResponse
import com.gallavio.sapi.BaseApiWrapper

import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FolderSapi {

    /**
     * The result is the raw OkHttp ResponseBody, which the caller should close once it has been
     * read.
     */
    @POST("/sapi/media/folder?action=add-item")
    fun addToFolder(@Body request: BaseApiWrapper<AddToFolderRequest>): Single<ResponseBody>

    @GET("/sapi/media/folder/root?action=get")
    fun getRootFolder(): Single<BaseApiWrapper<FolderWrapper>>

    @GET("/sapi/media/folder?action=list")
    fun listFolder(@Query("parentid") parentId: Long): Single<BaseApiWrapper<FolderWrapper>>

    @POST("/sapi/media/folder?action=remove-item")
    fun removeFromFolder(@Body request: BaseApiWrapper<RemoveFromFolderRequest>):
            Single<ResponseBody>

    /**
     * This shares path and action with renameFolder, so only the body type separates creating a
     * folder from renaming one.
     */
    @POST("/sapi/media/folder?action=save")
    fun createFolder(@Body request: BaseApiWrapper<CreateFolderRequest>):
            Single<CreateFolderResponse>

    @POST("/sapi/media/folder?action=softdelete")
    fun deleteFolders(@Body request: BaseApiWrapper<DeleteFolderRequest>):
            Single<DeleteFolderResponse>

    /**
     * Same endpoint as deleteFolders, but the id goes in the query string; Retrofit appends it
     * after the existing action parameter.
     */
    @POST("/sapi/media/folder?action=softdelete")
    fun deleteFolder(@Query("id") id: Long): Single<DeleteFolderResponse>

    /**
     * Unlike getRootFolder, this lookup is a POST because the ids travel in the request body.
     */
    @POST("/sapi/media/folder?action=get")
    fun getFolders(@Body request: BaseApiWrapper<GetFoldersRequest>): Single<BaseApiWrapper<FolderWrapper>>

    @POST("/sapi/media/folder?action=save")
    fun renameFolder(@Body request: BaseApiWrapper<RenameFolderRequest>):
            Single<RenameFolderResponse>

    /**
     * Creating a link uses the BackCompat request type, while saveLink sends
     * CreateLinkToFolderRequest to the save action.
     */
    @POST("/sapi/link/folder?action=create")
    fun createLink(@Body request: BaseApiWrapper<CreateLinkToFolderRequestBackCompat>): Single<BaseApiWrapper<CreateLinkToFolderResponse>>

    @POST("/sapi/link/folder?action=save")
    fun saveLink(@Body request: BaseApiWrapper<CreateLinkToFolderRequest>): Single<BaseApiWrapper<CreateLinkToFolderResponse>>

    /**
     * The unwrapped FolderGetLinksResponse can be turned into an ItemList through
     * createCursorList.
     */
    @POST("/sapi/link?action=get")
    fun getLinks(@Body request: BaseApiWrapper<FolderGetLinksRequest>): Single<BaseApiWrapper<FolderGetLinksResponse>>

    @POST("/sapi/link?action=delete")
    fun deleteLinks(@Body request: BaseApiWrapper<FolderDeleteLinksRequest>): Single<BaseApiWrapper<FolderDeleteLinksResponse>>
}
