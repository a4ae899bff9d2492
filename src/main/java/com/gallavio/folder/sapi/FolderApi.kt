package com.gallavio.folder.sapi

import com.gallavio.folder.model.CreateFolderResponse
import com.gallavio.folder.model.DeleteFolderResponse
import com.gallavio.folder.model.Folder
import com.gallavio.folder.model.FolderLink
import com.gallavio.folder.model.RenameFolderResponse
import io.reactivex.Completable
import io.reactivex.Single

interface FolderApi {


    /**
     * Gets all folders inside the root folder
     *
     * @returns list of [Folder]
     */
    fun listAllFolders(): Single<List<Folder>>


    /**
     * Gets all folders inside the folder specified by folderId
     *
     * @param folderId to be listed
     *
     * @returns list of [Folder]
     */
    fun listFolder(folderId: Long): Single<List<Folder>>

    /**
     * Creates a folder named folderName; folderId is passed alongside it and the call yields the
     * server's create response.
     */
    fun createFolder(folderName: String, folderId: Long): Single<CreateFolderResponse>

    /**
     * Deletes one folder by id and yields the server's delete response.
     */
    fun deleteFolder(folderId: Long): Single<DeleteFolderResponse>

    /**
     * Renames the folder with folderId to newFolderName.
     */
    fun renameFolder(folderId: Long, newFolderName: String): Single<RenameFolderResponse>

    /**
     * Looks up several folders at once; the result is a list of Folder for the given ids.
     */
    fun getFoldersByIds(folderIds: List<Long>): Single<List<Folder>>

    /**
     * Creates a share link for the folder (the call of servers before 24.1.0) and returns its url.
     */
    fun createLink(folderId: Long): Single<String>

    /**
     * Saves a share link for the folder and returns its url.
     */
    fun saveLink(folderId: Long): Single<String>

    /**
     * Each option left null is simply not given to the call; the returned string is the link.
     */
    fun shareLinkWithPermissions(folderId: Long, password: String? = null, expirationDate: Long? = null, writable: Boolean? = null): Single<String>

    /**
     * Removes the files in fileIds from the folder folderId; completes with no value.
     */
    fun removeFromFolder(fileIds: List<Long>, folderId: Long): Completable

    /**
     * Adds the files in fileIds to folder folderId; completes with no value.
     */
    fun addToFolder(fileIds: List<Long>, folderId: Long): Completable
    fun deleteLinks(ids: List<Long>): Completable
    /**
     * Paged listing: an empty ids list is the default, at most limit links come back, and cursor
     * continues from a previous page.
     */
    fun getLinks(ids: List<Long> = emptyList(), limit: Int = 100, cursor: String? = null): Single<List<FolderLink>>
    /**
     * Batch form of deleteFolder; one response covers all ids.
     */
    fun deleteFolders(ids: List<Long>): Single<DeleteFolderResponse>
}
