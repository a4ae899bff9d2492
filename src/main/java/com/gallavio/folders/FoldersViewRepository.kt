/*
 * Wraps the folder and media server clients in reactive calls that back a folder browsing view,
 * turning server folders and media items into dated entries that sort newest first. Most calls
 * move their work onto the io scheduler, and several log a failure before passing it on.
 * getFoldersModel zips a folder's subfolders with its paged item list and puts the folders first.
 * Deleting folders and creating share links each choose a server endpoint by comparing
 * serverCaps.sapiVersion with fixed versions. Besides its injected collaborators, an instance
 * holds no state.
 */
package com.gallavio.folders

import com.gallavio.client.controller.ServerCaps
import com.gallavio.folder.model.CreateFolderResponse
import com.gallavio.folder.model.DeleteFolderResponse
import com.gallavio.folder.model.Folder
import com.gallavio.folder.model.FolderLink
import com.gallavio.folder.model.RenameFolderResponse
import com.gallavio.folder.sapi.FolderApi
import com.gallavio.media.model.Item as MediaItem
import com.gallavio.media.sapi.MediaRepository
import com.gallavio.sapi.net.cursor
import com.gallavio.sapi.net.mapWithCursor
import com.gallavio.util.AppLogger
import com.gallavio.util.Version
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.toCompletable
import io.reactivex.rxkotlin.toObservable
import io.reactivex.schedulers.Schedulers

/**
 * rootFolderNameProvider is called each time getRootFolder emits, so the root's display name
 * reflects the provider's value at that moment rather than the server's name.
 */
class FoldersViewRepository(
    private val searchProvider: FolderSearch,
    private val fileDeleteHandler: FileDeleter,
    private val fileDownloadHandler: FileDownloadHandler,
    private val mediaClient: MediaRepository,
    private val folderClient: FolderApi,
    private val serverCaps: ServerCaps,
    private val rootFolderNameProvider: () -> String = AppNameProvider()
) {
    /**
     * Shared supertype so folders and items can sit in one list and be ordered by one date key.
     */
    interface DatedEntry {
        val date: Long
    }
    /**
     * The id carries a "folder_" prefix while ItemEntry ids carry "item_", so the two kinds cannot
     * collide in one mixed list.
     */
    data class FolderEntry(val id: String,
                           val name: String,
                           override val date: Long,
                           val folderId: String,
                           val isShared: Boolean,
                           val expires: Long): DatedEntry
    data class ItemEntry(val id: String,
                    val name: String,
                    override val date: Long,
                    val mediaType: String,
                    val guid: String,
                    val size: Long,
                    val etag: String): DatedEntry

    companion object {
        /**
         * Items requested per page in getOnlineItems, where the offset is the page index times
         * this, so page 2 starts at offset 2000.
         */
        val pageSize = 1000L
    }

    data class FoldersModel (val entries: List<DatedEntry>)

    /**
     * Negating the date makes the ascending comparator put the newest first, and because
     * sortedWith is stable, entries with equal dates keep their input order.
     */
    fun sortFolders(folders: List<FolderEntry>): List<FolderEntry> {
        return folders.sortedWith(compareBy { -it.date })
    }

    fun sortItems(items: List<ItemEntry>): List<ItemEntry> {
        return items.sortedWith(compareBy { -it.date })
    }

    /**
     * getFoldersModel calls this separately for folders and for items.
     */
    fun sortEntries(entries: List<DatedEntry>): List<DatedEntry> {
        return entries.sortedWith(compareBy { -it.date }) //descending from newest
    }

    /**
     * The raw folder id is kept in folderId because callers parse it back to Long for server
     * calls, and isShared is true whenever the folder has a linkid.
     */
    private fun toFolderEntry(folder: Folder): FolderEntry {
        return FolderEntry(
            "folder_${folder.id}",
            folder.name,
            folder.date,
            folder.id.toString(),
            folder.linkid != null,
            folder.expires
        )
    }

    /**
     * The date comes from modificationdate, and with no etag the fallback changes on every
     * mapping, so two mappings of the same item give different etag values.
     */
    private fun toItemEntry(item: MediaItem): ItemEntry {
        return ItemEntry(
            "item_${item.guid}",
            item.name,
            item.modificationdate,
            item.mediatype.value,
            item.guid.toString(),
            item.size,
            item.etag ?: System.currentTimeMillis().toString() //defaulting to timestamp when the etag is missing
        )
    }

    /**
     * Keeps only the first folder flagged isMagic. If none is flagged, firstOrError fails with
     * NoSuchElementException, which is not logged because doOnError sits before it.
     */
    fun getRootFolder(): Single<FolderEntry> {
        return this.folderClient.listAllFolders()
            .subscribeOn(Schedulers.io())
            .flatMapObservable { it.toObservable() }
            .filter { it.isMagic }
            .map (::toFolderEntry)
            .map { it.copy(name = rootFolderNameProvider()) }
            .doOnError { e -> AppLogger.error("FoldersViewRepository", { "Root folder query failed" }, e) }
            .firstOrError()
    }

    fun getFolder(folderGuid: String): Single<FolderEntry> {
        // toLong runs while the chain is being built, so a non-numeric guid throws right away
        // instead of through the Single. An empty server result fails through first().
        return this.folderClient.getFoldersByIds(listOf(folderGuid.toLong()))
            .map { it.first() }
            .map { toFolderEntry(it) }
            .subscribeOn(Schedulers.io())
            .doOnError { e -> AppLogger.error("FoldersViewRepository", { "Get folder failed" }, e) }
    }

    fun performOnlineQueryForFolders(guid: String) : Single<List<FolderEntry>> {
        return this.folderClient.listFolder(guid.toLong())
            .subscribeOn(Schedulers.io())
            .map { it.map(::toFolderEntry) }
            .doOnError { e -> AppLogger.error("FoldersViewRepository", { "Online query for folders failed" }, e) }
    }

    /**
     * range emits page indexes 0, 1, 2 and so on, and each is turned into one fetch. takeUntil
     * still passes the page that reports no more, so its items are kept. For 2500 items the pages
     * at offsets 0, 1000 and 2000 are fetched, and reduce joins them into one list.
     */
    fun getOnlineItems(guid: String) : Single<List<ItemEntry>> {
        // fetches pages of pageSize items until the server reports no more
        return Observable.range(0, Integer.MAX_VALUE)
            .subscribeOn(Schedulers.io())
            .map {this.mediaClient.getItemsForFolder(guid.toLong(), pageSize, it * pageSize) }
            .takeUntil { !it.hasMore() }
            .map { it.media }
            .reduce(listOf<MediaItem>()) {acc, v -> acc + v }
            .map { it.map(::toItemEntry) }
            .doOnError { e -> AppLogger.error("FoldersViewRepository", { "Online query for items failed:" }, e) }
    }

    fun getFolderLinks(folderGuid: String): Single<List<FolderLink>> {
        return this.folderClient.getLinks(listOf(folderGuid.toLong()))
            .subscribeOn(Schedulers.io())
    }

    fun getFoldersModel(guid: String) : Single<FoldersModel> {
        // Both queries must succeed. Folders and items are sorted separately and then
        // concatenated, so every folder comes before every item whatever their dates.
        return Singles.zip(this.performOnlineQueryForFolders(guid), this.getOnlineItems(guid)) { folders, items ->
            return@zip FoldersModel(this.sortEntries(folders) + this.sortEntries(items))
        }
    }

    fun removeFromFolder(fileIds: List<Long>, destFolderId: Long): Completable {
        return this.folderClient.removeFromFolder(fileIds, destFolderId)
            .subscribeOn(Schedulers.io())
    }

    private fun supportsBatchDelete(): Boolean {
        val serverVersion = serverCaps.sapiVersion
        val versionWithBatchDelete = Version.parse("24.0.0.12")
        val firstVersionWithFixedBatchDelete = Version.parse("25.0.0.3")
        val firstVersionWithUnfixedBatchDelete = Version.parse("25.0.0.0")
        return ((serverVersion >= versionWithBatchDelete) && (serverVersion < firstVersionWithUnfixedBatchDelete)) || (serverVersion >= firstVersionWithFixedBatchDelete)
    }

    fun getSortedFolders(guid: String): Single<List<FolderEntry>> {
        return this.performOnlineQueryForFolders(guid).map { this.sortFolders(it) }
    }

    fun getShareLink(folderGuid: String): Single<String> {
        // Servers from 24.1.0 on use saveLink, and older ones fall back to createLink.
        return (
                if (this.serverCaps.sapiVersion >= Version.parse("24.1.0"))
                    this.folderClient.saveLink(folderGuid.toLong())
                else
                    this.folderClient.createLink(folderGuid.toLong())
                ).subscribeOn(Schedulers.io())
    }

    fun createFolder(folderName: String, parentFolderGuid: Long): Single<CreateFolderResponse> {
        return this.folderClient.createFolder(folderName, parentFolderGuid)
            .subscribeOn(Schedulers.io())
    }

    fun deleteFolder(folderGuid: Long): Single<DeleteFolderResponse> {
        return this.folderClient.deleteFolder(folderGuid)
            .subscribeOn(Schedulers.io())
    }

    fun deleteFolders(folderIds: List<Long>): Completable {
        // An empty list completes at once and sends no request.
        if (folderIds.isEmpty()) {
            return {}.toCompletable()
        }
        return if (this.supportsBatchDelete()) {
            this.folderClient.deleteFolders(folderIds)
                .subscribeOn(Schedulers.io())
                .ignoreElement()
        } else {
            // Deletes one folder at a time in list order through concatMapSingle. The first
            // failing delete ends the stream, so the folders after it are not attempted.
            return folderIds.toObservable()
                .concatMapSingle { this.deleteFolder(it) }
                .ignoreElements()
                .subscribeOn(Schedulers.io())
        }
    }

    fun renameFolder(folderGuid: Long, folderName: String): Single<RenameFolderResponse> {
        return this.folderClient.renameFolder(folderGuid, folderName)
            .subscribeOn(Schedulers.io())
    }

    fun addToFolder(fileGuids: List<Long>, destFolderGuid: Long): Completable {
        return this.folderClient.addToFolder(fileGuids, destFolderGuid)
            .subscribeOn(Schedulers.io())
    }

    fun deleteLinks(folderGuid: String): Completable {
        return this.folderClient.deleteLinks(listOf(folderGuid.toLong()))
            .subscribeOn(Schedulers.io())
    }

    /**
     * Deleting and downloading files are passed to the injected handlers. Only the subscribe
     * scheduler is set here.
     */
    fun deleteFiles(fileGuid: Set<String>): Completable {
        return this.fileDeleteHandler.deleteFiles(fileGuid)
            .subscribeOn(Schedulers.io())
    }

    fun downloadFiles(fileGuids: Set<String>, forced: Boolean): Completable {
        return this.fileDownloadHandler.downloadFiles(fileGuids, forced)
            .subscribeOn(Schedulers.io())
    }

    /**
     * Unlike the other reads, no subscribeOn is applied, so the work runs wherever searchProvider
     * schedules it. Results are sorted newest first after any error is logged.
     */
    fun searchItems(searchQuery: String, folderGuid: String): Single<List<ItemEntry>> {
        return this.searchProvider.searchFolders(searchQuery, folderGuid)
            .doOnError { e -> AppLogger.error("FoldersViewRepository", { "Recursive search failed with exception:" }, e) }
            .map { this.sortItems(it) }
    }

    /**
     * Each createShareLinkWith* call sets one permission through a named argument and leaves the
     * others at shareLinkWithPermissions' defaults.
     */
    fun createShareLinkWithPassword(folderGuid: String, password: String?): Single<String> {
        return this.folderClient.shareLinkWithPermissions(folderGuid.toLong(), password = password)
            .subscribeOn(Schedulers.io())
    }

    fun createShareLinkWithExpiration(folderGuid: String, expires: Long): Single<String> {

        return this.folderClient.shareLinkWithPermissions(folderGuid.toLong(), expirationDate = expires)
            .subscribeOn(Schedulers.io())
    }

    fun createShareLinkWithWritable(folderGuid: String, writable: Boolean): Single<String> {
        return this.folderClient.shareLinkWithPermissions(folderGuid.toLong(), writable = writable)
            .subscribeOn(Schedulers.io())
    }

    /**
     * Fetches one page of links for the given cursor and keeps the folder ids along with the
     * cursor. It then loads those folders and maps them to entries, attaching the cursor read from
     * the id list. The flatMap result selector pairs the ids with the folders so that cursor is
     * still available after the second request.
     */
    fun getLinkedFolders(page: String? = null) : Single<List<FolderEntry>> {
        return this.folderClient.getLinks(cursor = page)
            .map { links -> links.mapWithCursor { it.folderid } }
            .toObservable()
            .flatMap({ foldersIds ->
                if (foldersIds.isNotEmpty()) {
                    this.folderClient.getFoldersByIds(foldersIds)
                        .toObservable()
                } else {
                    // With no linked ids, the folder lookup is skipped and an empty list is used.
                    Observable.just(listOf<Folder>())
                }
            }, { foldersIds: List<Long>, foldersList: List<Folder> -> Pair(foldersIds, foldersList) })
            .map {
                it.second.mapWithCursor(::toFolderEntry, it.first.cursor())
            }
            .firstOrError()
            .subscribeOn(Schedulers.io())
    }

}
