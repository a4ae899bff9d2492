/*
 * Finds items whose name contains a query and that sit in a folder or any of its descendants.
 * searchFolders builds two independent Singles and zips them. The first resolves the folder GUID
 * to its numeric id and expands it through the parent_id column into the id set of the whole
 * subtree. The second queries each source table for matching items and concatenates the hits. Each
 * hit carries its parent folder id, which is used to keep only hits inside the subtree and is then
 * dropped.
 */
package com.gallavio.folders

import app.db.SourceContext
import com.gallavio.client.controller.Controller
import com.gallavio.client.source.FolderSourceStore
import com.gallavio.client.storage.RecordCursor
import com.gallavio.client.source.StorageRecord
import com.gallavio.folders.FoldersViewRepository.ItemEntry
import com.gallavio.util.RxUtils
import hu.akarnokd.rxjava2.operators.FlowableTransformers
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.toObservable

class FolderSearchRepository(
    val folders: FolderSourceStore = FolderSourceStore(),
    private val plugins: List<SourceContext> = createDefaultPlugins()

) : FolderSearch {

    override fun searchFolders(
        searchQuery: String,
        folderGuid: String
    ): Single<List<ItemEntry>> {

        val luids = this.getFolderLuidsRecursive(
            folderGuid = folderGuid
        )

        val searchItems = this.searchAcrossPlugins(
            searchQuery = searchQuery
        )

        // Keep only the items whose folderLuid is the searched folder or one of its subfolders.
        return Singles.zip(luids, searchItems) { folderLuids, searchItems ->

            searchItems.filter {

                // Example: folder 5 has subfolders 7 and 9, so a hit with folderLuid 9 is kept and
                // one with folderLuid 3 is removed.
                folderLuids.contains(it.folderLuid)

            }.map {

                it.item
            }
        }
    }

    private fun getFolderLuidsRecursive(
        folderGuid: String
    ): Single<Set<Long>> {

        // expand feeds each emitted id back into getSubfolderLuids, so the root and all its
        // descendants are emitted. The LinkedHashSet collapses any id reached twice.
        return this.getFolderLuid(folderGuid)
            .toFlowable()
            .compose(FlowableTransformers.expand<Long> {
                this.getSubfolderLuids(it)
            })
            .collectInto(LinkedHashSet<Long>()) { set, luid -> set.add(luid) }
            .map { it.toSet() } // copy into a read-only set
    }

    fun searchAcrossPlugins(
        searchQuery: String
    ): Single<List<SearchItem>> {

        // The reduce seed is an empty list, so with no plugins, or no hits, the result is an empty
        // list instead of an error.
        return plugins.toObservable()
            .flatMapSingle { searchPlugin(searchQuery, it) }
            .reduce(listOf(), SearchItemListMerger)
    }

    fun getFolderLuid(guid: String): Single<Long> {

        // A null id makes the Maybe empty, and toSingle then fails with NoSuchElementException,
        // which fails the whole search.
        return Maybe.fromCallable {

            val folder = this.folders.getFolderByGuid(guid)

            folder.id

        }.toSingle()
    }

    fun getSubfolderLuids(parentLuid: Long): Flowable<Long> {

        val storeTable = this.folders.table

        val query = storeTable.createQueryFilter()

        query.addCondition(
            storeTable.getColumnIndex("parent_id"),
            true,
            0,
            parentLuid
        )

        // The query runs as soon as this method is called, during expand, not when the returned
        // Flowable is subscribed.
        val results = storeTable.query(query)

        val folderLuids: MutableList<Long> = mutableListOf()

        // All rows are copied out before use closes the cursor, so the returned Flowable no longer
        // depends on it.
        results.use {

            while (results.hasMoreElements()) {

                val resultItem = results.nextElement()

                val luid = resultItem.id as Long

                folderLuids += luid
            }
        }

        return Flowable.fromIterable(folderLuids)
    }

    fun searchPlugin(
        searchName: String,
        plugin: SourceContext
    ): Single<List<SearchItem>> {

        val storeTable = plugin.table

        val query = plugin.table.createQueryFilter()

        // The % on both sides lets the query text appear anywhere in the name.
        query.addCondition(
            storeTable.getColumnIndex("name"),
            true,
            6,
            "%$searchName%"
        )

        // This condition and the ones after it constrain parent_folder_id, guid and item_etag, the
        // columns parseItem reads for each hit.
        query.addCondition(
            storeTable.getColumnIndex("parent_folder_id"),
            true,
            8,
            "NOT NULL"
        )

        query.addCondition(
            storeTable.getColumnIndex("parent_folder_id"),
            true,
            1,
            -1L
        )

        query.addCondition(
            storeTable.getColumnIndex("guid"),
            true,
            8,
            "NOT NULL"
        )

        query.addCondition(
            storeTable.getColumnIndex("item_etag"),
            true,
            8,
            "NOT NULL"
        )

        val cursor = storeTable.query(query)

        // Unlike getSubfolderLuids, the rows are read lazily from the cursor when the returned
        // Single is subscribed.
        return collectSearchItems(cursor)
    }

    fun collectSearchItems(
        queryResult: RecordCursor
    ): Single<List<SearchItem>> {

        return RxUtils.toObservable(queryResult).map { parseItem(it) }.toList()
    }

    fun parseItem(tuple: StorageRecord): SearchItem {

        // The guid column is read twice: prefixed here as the entry key and raw further on, so
        // guid "abc" gives "item_abc" and "abc".
        val prefixedGuid = "item_${
            tuple.getStringField(
                tuple.getColumnIndex("guid")
            )
        }"

        val name = tuple.getStringField(
            tuple.getColumnIndex("name")
        )

        val lastModified = tuple.getLongField(
            tuple.getColumnIndex("last_modified")
        )

        val mediaType = tuple.getStringField(
            tuple.getColumnIndex("media_type")
        )

        val guid = tuple.getStringField(
            tuple.getColumnIndex("guid")
        )

        val size = tuple.getLongField(
            tuple.getColumnIndex("size")
        )

        val etag = tuple.getStringField(
            tuple.getColumnIndex("item_etag")
        )

        val item = ItemEntry(
            prefixedGuid,
            name,
            lastModified,
            mediaType,
            guid,
            size,
            etag
        )

        // Read separately from the entry because it is used only for the subtree filter in
        // searchFolders.
        val parentFolderLuid = tuple.getLongField(
            tuple.getColumnIndex("parent_folder_id")
        )

        return SearchItem(
            item = item,
            folderLuid = parentFolderLuid
        )
    }

    /**
     * Pairs a result entry with the id of its parent folder.
     */
    data class SearchItem(
        val item: ItemEntry,
        val folderLuid: Long
    )

    private object SearchItemListMerger : BiFunction<List<SearchItem>, List<SearchItem>, List<SearchItem>> {

        override fun apply(t1: List<SearchItem>, t2: List<SearchItem>): List<SearchItem> {
            // Plain concatenation: hits from different sources are never merged or deduplicated.
            return t1 + t2
        }

    }

    companion object {

        private fun createDefaultPlugins(): List<SourceContext> {
            // The same three sources are used as the defaults of PluginItemInfoProvider.
            return listOf(
                Controller.getInstance().contentStore.getSourceById(2048),
                Controller.getInstance().contentStore.getSourceById(256),
                Controller.getInstance().contentStore.getSourceById(512)
            )
        }
    }
}
