/*
 * Carries out each folder operation in three steps: build a request body, send it through the
 * package-level folderService, then reshape the reply with this package's Function objects. The
 * constructor must run first, because it is what assigns folderService. Twelve operations pass the
 * reply through a check step, which turns a reported error into an exception that Rx delivers as
 * onError. Several then add an extractor that picks out the list or url the caller receives. Three
 * operations end in ignoreElement, so callers see only completion or failure.
 */
package com.gallavio.folder.sapi

import com.gallavio.folder.model.AddToFolderRequest
import com.gallavio.folder.model.CreateFolderRequest
import com.gallavio.folder.model.CreateFolderResponse
import com.gallavio.folder.model.CreateLinkToFolderRequest
import com.gallavio.folder.model.CreateLinkToFolderRequestBackCompat
import com.gallavio.folder.model.DeleteFolderRequest
import com.gallavio.folder.model.DeleteFolderResponse
import com.gallavio.folder.model.Folder
import com.gallavio.folder.model.FolderDeleteLinksRequest
import com.gallavio.folder.model.FolderGetLinksRequest
import com.gallavio.folder.model.FolderLink
import com.gallavio.folder.model.GetFoldersRequest
import com.gallavio.folder.model.RemoveFromFolderRequest
import com.gallavio.folder.model.RenameFolderRequest
import com.gallavio.folder.model.RenameFolderResponse
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.client.ServiceFactory
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Implements [FolderApi] using [FolderSapi]
 */
class FolderRepository(authenticatedRestProvider: ServiceFactory) : FolderApi {

    /**
     * This writes the package-level folderService, not an instance field. Every FolderRepository
     * therefore shares one service, and constructing a new repository replaces the service that
     * existing ones use.
     */
    init {
        folderService =
            authenticatedRestProvider.createService(FolderSapi::class.java)
    }

    /**
     * Maps the root folder reply to its folders list via RootFolderListExtractor.
     */
    override fun listAllFolders(): Single<List<Folder>> =
        folderService
            .getRootFolder()
            .map(RootFolderListExtractor)

    /**
     * ignoreElement drops the checked body, leaving only completion or the error raised inside
     * RemoveFromFolderCheck.
     */
    override fun removeFromFolder(items: List<Long>, folderId: Long): Completable {
        return folderService
            .removeFromFolder(BaseApiWrapper(RemoveFromFolderRequest(items, folderId), null))
            .map(RemoveFromFolderCheck)
            .ignoreElement()
    }

    /**
     * Sends all ids in one request, so an error raised in DeleteLinksCheck fails the whole
     * Completable.
     */
    override fun deleteLinks(folderIds: List<Long>): Completable =
        folderService
            .deleteLinks(BaseApiWrapper(FolderDeleteLinksRequest(folderIds)))
            .map(DeleteLinksCheck).ignoreElement()

    /**
     * Emits the DeleteFolderResponse itself once DeleteFolderCheck finds its error field null. A
     * non-null error becomes a SAPIException instead.
     */
    override fun deleteFolder(folderId: Long): Single<DeleteFolderResponse> =
        folderService
            .deleteFolder(folderId)
            .map(DeleteFolderCheck)

    override fun listFolder(folderId: Long): Single<List<Folder>> =
        folderService
            .listFolder(folderId)
            .map(ListFolderExtractor)

    /**
     * As in removeFromFolder, only completion or the error from AddToFolderCheck reaches the
     * caller.
     */
    override fun addToFolder(items: List<Long>, folderId: Long): Completable =
        folderService
            .addToFolder(BaseApiWrapper(AddToFolderRequest(items, folderId), null))
            .map(AddToFolderCheck).ignoreElement()

    override fun createFolder(name: String, parentId: Long): Single<CreateFolderResponse> =
        folderService
            .createFolder(BaseApiWrapper(CreateFolderRequest(name, parentId), null))
            .map(CreateFolderCheck)

    /**
     * The check runs before SaveLinkUrlExtractor, so the url is only read from a reply that passed
     * it.
     */
    override fun saveLink(folderId: Long): Single<String> =
        folderService
            .saveLink(BaseApiWrapper(CreateLinkToFolderRequest(folderid = folderId)))
            .map(SaveLinkCheck)
            .map(SaveLinkUrlExtractor)

    /**
     * Deletes several folders in one call. Callers receive the DeleteFolderResponse only if
     * DeleteFoldersCheck finds no error set.
     */
    override fun deleteFolders(folderIds: List<Long>): Single<DeleteFolderResponse> =
        folderService
            .deleteFolders(BaseApiWrapper(DeleteFolderRequest(folderIds), null))
            .map(DeleteFoldersCheck)

    /**
     * GetFoldersCheck must come before GetFoldersListExtractor, so the folders list is only read
     * from a checked reply.
     */
    override fun getFoldersByIds(folderIds: List<Long>): Single<List<Folder>> =
        folderService
            .getFolders(BaseApiWrapper(GetFoldersRequest(folderIds)))
            .map(GetFoldersCheck)
            .map(GetFoldersListExtractor)

    override fun renameFolder(folderId: Long, name: String): Single<RenameFolderResponse> =
        folderService
            .renameFolder(BaseApiWrapper(RenameFolderRequest(folderId, name), null))
            .map(RenameFolderCheck)

    /**
     * Posts CreateLinkToFolderRequestBackCompat to the createLink endpoint. saveLink, by contrast,
     * posts CreateLinkToFolderRequest to saveLink. Both end by extracting the data url.
     */
    override fun createLink(folderId: Long): Single<String> =
        folderService
            .createLink(BaseApiWrapper(CreateLinkToFolderRequestBackCompat(folderid = folderId)))
            .map(CreateLinkCheck).map(CreateLinkUrlExtractor)

    /**
     * Creates a share link for the folder with the given password,
     * expiry and visibility, and returns its url
     */
    override fun shareLinkWithPermissions(
        folderId: Long,
        password: String?,
        expirationDate: Long?,
        writable: Boolean?
    ): Single<String> = folderService
        .saveLink(
            BaseApiWrapper(
                CreateLinkToFolderRequest(
                    allowchanges = writable,
                    expires = expirationDate,
                    folderid = folderId,
                    password = password
                )
            )
        ).map(SaveLinkWithOptionsCheck)
        .map(SaveLinkWithOptionsUrlExtractor)

    /**
     * Passes pageSize and cursor into the request unchanged, including a null cursor. The checked
     * reply is then turned into a list by createCursorList.
     */
    override fun getLinks(
        folderIds: List<Long>,
        pageSize: Int,
        cursor: String?
    ): Single<List<FolderLink>> = folderService
        .getLinks(BaseApiWrapper(FolderGetLinksRequest(folderIds, pageSize, cursor)))
        .map(GetLinksCheck)
        .map(GetLinksListExtractor)

}
