package com.gallavio.storage

import android.content.Context
import android.net.Uri
import app.analytics.ImportAnalytics
import app.db.SourceContext
import com.gallavio.analytics.monitor.Monitor
import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.client.controller.Controller
import com.gallavio.client.customization.Customization
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.source.StorageRecord
import com.gallavio.client.storage.Table
import com.gallavio.transfer.upload.ItemIsOversizeException
import com.gallavio.transfer.upload.PendingUpload
import com.gallavio.transfer.upload.PendingUploadFactory
import com.gallavio.transfer.upload.PendingUploadRepository
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.rxkotlin.toObservable
import io.reactivex.schedulers.Schedulers
import java.io.File

@Suppress("MemberVisibilityCanBePrivate", "BooleanMethodIsAlwaysInverted")
class LocalItemHandler(
    localItemFactory: LocalItemFactory,
    refreshablePlugin: SourceContext,
    pendingUploadRepository: PendingUploadRepository,
    localItemValidator: (LocalItem) -> Boolean,
    bufferSize: Int,
    monitor: Monitor
) {

    /**
     * This convenience constructor wires the application singletons and uses a chunk size of 100
     * items for each bulk write.
     */
    constructor(
        refreshablePlugin: SourceContext,
        context: Context
    ) : this(
        LocalItemFactory(Controller.getInstance().contentResolverHelper),
        refreshablePlugin,
        PendingUploadRepository.getInstance(context),
        defaultValidator(Controller.getInstance().customization),
        100,
        AnalyticsRegistry.monitor
    )

    private var enabled: Boolean = true
    /**
     * The id is read lazily, on the first import that creates pending uploads, and not at
     * construction.
     */
    private val refreshableId by lazy { refreshablePlugin.id }
    private var localItemTupleRetrieval: (LocalItem, Table) -> StorageRecord? =
        { localItem, table -> localItem.createTuple(table) }
    private val pendingUploadRepository = pendingUploadRepository
    private val localItemFactory = localItemFactory
    private val refreshablePlugin = refreshablePlugin
    private val bufferSize = bufferSize
    private val localItemValidator = localItemValidator
    /**
     * The table is opened on first use only. Any classification or import touches it, so it opens
     * even for exclude calls.
     */
    private val metadata by lazy { refreshablePlugin.table.apply { open() } }
    /**
     * The excluded metadata is opened on first use, which happens in every import for a source
     * with excluded items because of the removal in importItemsTransformer.
     */
    private val excludedMetadata by lazy { refreshablePlugin.dataTable.apply { open() } }
    private val importReporter by lazy { ImportAnalytics(monitor) }

    //region Operation type definition

    /**
     * Describes the type of operation.
     */
    enum class OperationType {
        /**
         * The items have been imported during an automatic operation.
         */
        Auto,

        /**
         * The items have been imported during a manual operation.
         */
        Manual,

        /**
         * The items have been imported during a manual operation that forces their upload.
         */
        Forced,

        /**
         * The items have been imported during a low priority operation.
         */
        LowPriority;

        /**
         * Forced counts as manual for analytics, while createPendingUpload still treats the two
         * differently.
         */
        fun isManual() = this == Manual || this == Forced
    }

    // endregion

    // region Import/Exclude data classes

    /**
     * Define the results of a [importFile] operation.
     */
    sealed class ImportResult(val description: String) {
        /**
         * Represents a successful [importFile] operation. The [pendingUpload] variable represents
         * the upload associated with the local item. See [PendingUpload]
         */
        data class Success(val pendingUpload: PendingUpload) : ImportResult("Item imported")

        /**
         * Represents a failed [importFile] operation. The imported item is already present in the
         * storage.
         */
        object ImportTwinDetected : ImportResult("Twin detected")

        /**
         * Represents a failed [importFile] operation. The imported item did not pass validation.
         */
        object ImportNotSupported : ImportResult("Item is not supported")

        /**
         * Represents a failed [importFile] operation. Any other kind of error.
         */
        data class GenericError(val throwable: Throwable) :
            ImportResult("Generic error")
    }

    /**
     * Define the results of a [excludeFile] operation.
     */
    sealed class ExcludeResult(val description: String) {

        /**
         * Represents a successful [excludeFile]. The [tuple] carried with this event refers to
         * the excluded tuple.
         */
        data class Success(val tuple: StorageRecord) : ExcludeResult("Item excluded")

        /**
         * Represents a failed [excludeFile] operation. The item is already present among the
         * excluded items.
         */
        object ExcludeTwinDetected : ExcludeResult("Twin detected")

        /**
         * Represents a failed [excludeFile] operation. The item to be excluded did not pass
         * validation.
         */
        object ExcludeNotSupported : ExcludeResult("Item is not supported")

        /**
         * Represents a failed [excludeFile] operation. The source does not support excluded items.
         */
        object ExcludeUnsupportedSource : ExcludeResult("Excluded items not supported by the source")

        /**
         * Represents a failed [excludeFile] operation. The item is already in the metadata.
         */
        object ExcludeAlreadyImported : ExcludeResult("Item is already imported")

        /**
         * Represents a failed [excludeFile] operation. Any other kind of error.
         */
        data class GenericError(val throwable: Throwable) : ExcludeResult("Generic error")
    }

    // endregion

    //region Private item classification

    private sealed class ItemClassification {
        /**
         * A classification indicating that the item is valid in order to be processed.
         *
         * @param localItem The validated item.
         */
        data class ValidItem(val localItem: LocalItem) : ItemClassification()

        /**
         * A classification indicating that the item has a twin within the checked metadata.
         *
         * @param localItem The twin of a metadata item.
         */
        data class TwinItem(val localItem: LocalItem) : ItemClassification()

        /**
         * A classification indicating that the item is not supported.
         *
         * @param localItem The unsupported item.
         */
        data class NotSupportedItem(val localItem: LocalItem) : ItemClassification()

        /**
         * A classification indicating that the item has been already imported.
         *
         * @param localItem The already imported item.
         */
        data class AlreadyImportedItem(val localItem: LocalItem) : ItemClassification()

    }

    // endregion

    //region Import files

    /**
     * Import a list of uris.
     *
     * @param uris The list of the medias to be imported.
     * @param opType The [OperationType] coming from the request.
     * @return a list of [ImportResult]s, one for each imported uri.
     */
    fun importUris(
        uris: List<Uri>,
        opType: OperationType,
        tupleTransformer: (StorageRecord) -> Unit = DefaultTransformer
    ): Single<List<ImportResult>> = importItems(uris, opType, tupleTransformer) { uri ->
        localItemFactory.createLocalItem(uri as Uri, refreshablePlugin)
    }

    /**
     * Imports a file.
     *
     * @param file The [File] to be imported.
     * @param opType The [OperationType] coming from the request.
     * @return the [ImportResult] for the imported [file].
     */
    fun importFile(
        file: File,
        opType: OperationType,
        tupleTransformer: (StorageRecord) -> Unit
    ): Single<ImportResult> = importItems(
        listOf(file),
        opType,
        tupleTransformer
    ) { file ->
        localItemFactory.createLocalItem(file as File, refreshablePlugin)
    }.map { it.first() }

    /**
     * Imports a list of files.
     *
     * @param files The list of the [File] to be imported.
     * @param opType The [OperationType] coming from the request.
     * @return a list of [ImportResult]s.
     */
    fun importFiles(
        files: List<File>,
        opType: OperationType,
        tupleTransformer: (StorageRecord) -> Unit = DefaultTransformer
    ): Single<List<ImportResult>> =
        importItems(files, opType, tupleTransformer) { file ->
            localItemFactory.createLocalItem(file as File, refreshablePlugin)
        }

    /**
     * Imports an uri.
     *
     * @param uri The [Uri] to be imported.
     * @param opType The [OperationType] coming from the request.
     * @return the [ImportResult] for the imported [uri].
     */
    fun importUri(
        uri: Uri,
        opType: OperationType,
        tupleTransformer: (StorageRecord) -> Unit
    ): Single<ImportResult> = importItems(
        listOf(uri),
        opType,
        tupleTransformer
    ) { uri ->
        localItemFactory.createLocalItem(uri as Uri, refreshablePlugin)
    }.map { it.first() }

    /**
     * Imports the elements of [list], turning each one into a [LocalItem] with [toLocalItem]
     * and processing them in chunks of [bufferSize].
     *
     * @param list the list of uris or files.
     * @return A list of [ImportResult] generated during the process.
     */
    private fun importItems(
        list: List<Any>,
        opType: OperationType,
        tupleTransformer: (StorageRecord) -> Unit,
        toLocalItem: (Any) -> Single<LocalItem>
    ): Single<List<ImportResult>> = Observable.fromIterable(list)
        .flatMapMaybe { item -> toLocalItem(item).toMaybe().onErrorComplete() }
        .buffer(bufferSize)
        .flatMap { items ->
            items.toObservable().compose(importItemsTransformer(tupleTransformer, opType))
        }
        .subscribeOn(Schedulers.io())
        .doOnComplete {
            // Analytics are reported once per call, after every chunk has finished, and not once
            // per item. An error in the stream skips this report.
            importReporter.trackImport(
                opType.isManual(),
                refreshablePlugin
            )
        }
        .toList()

    // endregion

    //region Exclude files

    /**
     * Exclude a list of URIs.
     *
     * @param uris The list of the [Uri]s associated with the medias that must be excluded.
     * @return a List of [ExcludeResult]s.
     */
    fun excludeUris(
        uris: List<Uri>,
        tupleTransformer: (StorageRecord) -> Unit
    ): Single<List<ExcludeResult>> = excludeItems(uris, tupleTransformer) { uri ->
        localItemFactory.createLocalItem(uri as Uri, refreshablePlugin)
    }

    /**
     * Exclude a file.
     *
     * @param file The [File] to be excluded.
     * @return the [ExcludeResult] for the excluded [file].
     */
    fun excludeFile(
        file: File,
        tupleTransformer: (StorageRecord) -> Unit
    ): Single<ExcludeResult> = excludeItems(
        listOf(file),
        tupleTransformer
    ) { file ->
        localItemFactory.createLocalItem(file as File, refreshablePlugin)
    }.map { it.first() }

    /**
     * Exclude a list of files.
     *
     * @param files The list of the [File] to be excluded.
     * @return a list of [ExcludeResult]s.
     */
    fun excludeFiles(
        files: List<File>,
        tupleTransformer: (StorageRecord) -> Unit
    ): Single<List<ExcludeResult>> = excludeItems(files, tupleTransformer) { file ->
        localItemFactory.createLocalItem(file as File, refreshablePlugin)
    }

    /**
     * Exclude a [uri].
     *
     * @param uri The [Uri] to be excluded.
     * @return the [ExcludeResult] for the excluded [uri].
     */
    fun excludeUri(
        uri: Uri,
        tupleTransformer: (StorageRecord) -> Unit
    ): Single<ExcludeResult> = excludeItems(listOf(uri), tupleTransformer) { uri ->
        localItemFactory.createLocalItem(uri as Uri, refreshablePlugin)
    }.map { it.first() }

    /**
     * Excludes the elements of [list], turning each one into a [LocalItem] with [toLocalItem]
     * and processing them in chunks of [bufferSize].
     *
     * @param list the list of uris or files.
     * @return A list of [ExcludeResult] generated during the process.
     */
    private fun excludeItems(
        list: List<Any>,
        tupleTransformer: (StorageRecord) -> Unit,
        toLocalItem: (Any) -> Single<LocalItem>
    ): Single<List<ExcludeResult>> = Observable.fromIterable(list)
        .flatMapMaybe { item -> toLocalItem(item).toMaybe().onErrorComplete() }
        .buffer(bufferSize)
        .flatMap { items ->
            items.toObservable().compose(excludeItemsTransformer(tupleTransformer))
        }
        .subscribeOn(Schedulers.computation())
        .toList()

    //endregion

    // region Pending uploads enqueue

    /**
     * Enqueues a list of [PendingUpload] in the repository, if it is not empty.
     *
     * @param list the pending uploads of the imported items.
     */
    private fun enqueuePendingUploads(list: List<PendingUpload>) {
        // An empty chunk skips the repository call entirely.
        if (list.isNotEmpty())
            pendingUploadRepository.insertUploads(list)
    }

    // endregion

    //region Utils

    private fun isInvalid(localItem: LocalItem): Boolean = !localItemValidator(localItem)

    /**
     * This goes through the replaceable retrieval function, so setLocalItemTupleRetrieval changes
     * how existing records are found during tuple operations. hasTwin and isChangedTwin call
     * createTuple directly and ignore that setting.
     */
    private fun lookupTuple(localItem: LocalItem, metadataTable: Table): StorageRecord? =
        localItemTupleRetrieval(localItem, metadataTable)

    /**
     * Operation type 0 is used here for inserts. It must match the type expected by
     * Table.bulkOperations.
     */
    private fun createInsertOperation(
        tuple: StorageRecord,
        metadataTable: Table
    ): Table.TupleOperation = metadataTable.TupleOperation(0, tuple)

    /**
     * Operation type 1 is used for updates. The tuple must already carry the key of an existing
     * record.
     */
    private fun createUpdateOperation(
        tuple: StorageRecord,
        metadataTable: Table
    ): Table.TupleOperation = metadataTable.TupleOperation(1, tuple)

    /**
     * Each operation type picks its own factory variant. The boolean flag is false for Manual and
     * true for Forced, and Auto and LowPriority use their own overloads.
     */
    @Throws(ItemIsOversizeException::class)
    private fun createPendingUpload(
        tuple: StorageRecord,
        refreshableId: Int,
        type: OperationType
    ): PendingUpload = when (type) {
        OperationType.Auto -> PendingUploadFactory.createPendingUpload(tuple, refreshableId)
        OperationType.Manual -> PendingUploadFactory.createForcedUpload(tuple, refreshableId, false)
        OperationType.Forced -> PendingUploadFactory.createForcedUpload(tuple, refreshableId, true)
        OperationType.LowPriority -> PendingUploadFactory.createLowPriorityUpload(tuple, refreshableId)
    }

    /**
     * Turns each [LocalItem] into an update operation when its tuple exists in [table] and has
     * changed, or into an insert operation of a new tuple when the handler is enabled.
     */
    private fun toTupleOperations(table: Table): ObservableTransformer<LocalItem, Table.TupleOperation> =
        ObservableTransformer<LocalItem, Table.TupleOperation> { localItems ->
            localItems.flatMap { localItem ->
                val tuple = lookupTuple(localItem, table)
                // Order matters here. An existing record always wins, even when the handler is
                // disabled, so changed items are still updated. Only new tuples depend on enabled,
                // and an unchanged existing record produces no operation at all.
                when {
                    tuple != null -> Observable.just(localItem)
                        .flatMap { item ->
                            if (item.isSizeChanged(tuple)) {
                                // The existing tuple is filled in place with false, while new
                                // tuples below are filled with true. The flag separates refreshing
                                // a known record from populating a fresh one.
                                item.populateTuple(tuple, false)
                                Observable.just(tuple)
                            } else {
                                Observable.empty<StorageRecord>()
                            }
                        }
                        .map { changed -> createUpdateOperation(changed, table) }
                    // While disabled, items without an existing record are dropped silently. They
                    // produce no ImportResult, so the result list can be shorter than the input.
                    enabled -> Observable.just(localItem)
                        .map { item -> table.newTuple().apply { item.populateTuple(this, true) } }
                        .map { created -> createInsertOperation(created, table) }
                    else -> Observable.empty<Table.TupleOperation>()
                }
            }
        }

    /**
     * Import a list of [LocalItem]s defining the strategies to validate and process them.
     *
     * @param tupleTransformer the creator of the generated tuple.
     */
    private fun importItemsTransformer(
        tupleTransformer: (StorageRecord) -> Unit,
        type: OperationType
    ): ObservableTransformer<LocalItem, ImportResult> =
        ObservableTransformer<LocalItem, ImportResult> { localItems ->
            localItems
                // An imported item is no longer excluded.
                .doOnNext { if (refreshablePlugin.dataTable != null) removeTwinByNameAndSize(it, excludedMetadata) }
                .map { classifyForImport(it) }
                .publish { shared ->
                    Observable.merge<ImportResult>(
                        shared.ofType(ItemClassification.ValidItem::class.java)
                            .compose(importValidItems(tupleTransformer, type)),
                        shared.ofType(ItemClassification.TwinItem::class.java)
                            .map { ImportResult.ImportTwinDetected },
                        shared.ofType(ItemClassification.NotSupportedItem::class.java)
                            .map { ImportResult.ImportNotSupported }
                    )
                }
                .onErrorReturn { error -> ImportResult.GenericError(error) }
        }

    /**
     * Writes the valid items into the metadata, creates their pending uploads and enqueues them.
     */
    private fun importValidItems(
        tupleTransformer: (StorageRecord) -> Unit,
        type: OperationType
    ): ObservableTransformer<ItemClassification.ValidItem, ImportResult> =
        ObservableTransformer<ItemClassification.ValidItem, ImportResult> { validItems ->
            validItems.map { wrappedItem -> wrappedItem.localItem }
                .compose(toTupleOperations(metadata))
                .toList()
                .map { ops ->
                    metadata.bulkOperations(ops)
                    // The tuples are taken from the same operations that were just written, so
                    // inserts and updates both go on to the transform step.
                    ops.map { op -> op.record }
                }
                .map { tuples ->
                    val transformed = tuples.map { tuple -> tuple.also(tupleTransformer) }
                    // Every transformed tuple is written a second time as an update, including
                    // tuples that were just inserted. The transformer therefore runs after the
                    // tuple already exists in the table, and its changes need this extra write to
                    // be stored.
                    metadata.bulkOperations(transformed.map { tuple -> createUpdateOperation(tuple, metadata) })
                    tuples
                }
                .flatMap { tuples ->
                    Observable.fromIterable(tuples)
                        .map { tuple -> createPendingUpload(tuple, refreshableId, type) }
                        .map { pendingUpload -> ImportResult.Success(pendingUpload) }
                        .toList()
                }
                .flatMapObservable { results ->
                    enqueuePendingUploads(
                        results.filterIsInstance<ImportResult.Success>().map { it.pendingUpload }
                    )
                    // Pending uploads are enqueued in one batch per buffer chunk, before any
                    // result of that chunk is emitted. If createPendingUpload throws, for example
                    // with ItemIsOversizeException, nothing from the chunk is enqueued, and the
                    // error becomes a GenericError through onErrorReturn in
                    // importItemsTransformer.
                    results.toObservable<ImportResult>()
                }
        }

    /**
     * Exclude a list of [LocalItem]s defining the strategies to validate and process them.
     *
     * @param tupleTransformer the creator of the generated tuple.
     */
    private fun excludeItemsTransformer(tupleTransformer: (StorageRecord) -> Unit):
            ObservableTransformer<LocalItem, ExcludeResult> =
        ObservableTransformer<LocalItem, ExcludeResult> { localItems ->
            localItems.map { classifyForExclusion(it) }
                .publish { shared ->
                    if (refreshablePlugin.dataTable != null) {
                        // publish shares one upstream among the branches, so each item is
                        // classified once and routed to exactly one branch by its classification
                        // type.
                        Observable.merge<ExcludeResult>(
                            shared.ofType(ItemClassification.ValidItem::class.java)
                                .compose(excludeValidItems(tupleTransformer)),
                            shared.ofType(ItemClassification.TwinItem::class.java)
                                .map { ExcludeResult.ExcludeTwinDetected },
                            shared.ofType(ItemClassification.AlreadyImportedItem::class.java)
                                .map { ExcludeResult.ExcludeAlreadyImported },
                            shared.ofType(ItemClassification.NotSupportedItem::class.java)
                                .map { ExcludeResult.ExcludeNotSupported }
                        )
                    } else {
                        // When the source has no excluded items, a chunk yields a single
                        // ExcludeUnsupportedSource regardless of its size. A chunk of 100 items
                        // then gives one result, not 100, and excludeFile still gets its single
                        // element from it.
                        Observable.just(ExcludeResult.ExcludeUnsupportedSource as ExcludeResult)
                    }
                }
                .onErrorReturn { error -> ExcludeResult.GenericError(error) }
        }

    /**
     * Writes the valid items into the excluded metadata.
     */
    private fun excludeValidItems(
        tupleTransformer: (StorageRecord) -> Unit
    ): ObservableTransformer<ItemClassification.ValidItem, ExcludeResult> =
        ObservableTransformer<ItemClassification.ValidItem, ExcludeResult> { validItems ->
            validItems.map { wrappedItem -> wrappedItem.localItem }
                .compose(toTupleOperations(excludedMetadata))
                .toList()
                .map { ops ->
                    excludedMetadata.bulkOperations(ops)
                    // These are the tuples of both the inserts and the updates that were just
                    // written into the excluded metadata.
                    ops.map { op -> op.record }
                }
                .map { tuples ->
                    val transformed = tuples.map { tuple -> tuple.also(tupleTransformer) }
                    // The transformed tuples are written again as update operations after the
                    // first bulk write, in the same way as on import.
                    excludedMetadata.bulkOperations(transformed.map { tuple -> createUpdateOperation(tuple, excludedMetadata) })
                    tuples
                }
                .flatMapObservable { tuples -> tuples.toObservable() }
                .map<ExcludeResult> { tuple -> ExcludeResult.Success(tuple) }
        }

    private fun hasTwin(localItem: LocalItem, metadata: Table): Boolean =
        localItem.createTuple(metadata) != null

    private fun hasTwinByNameAndSize(localItem: LocalItem, metadata: Table): Boolean =
        findTupleByNameAndSize(localItem, metadata) != null

    private fun findTupleByNameAndSize(localItem: LocalItem, metadata: Table): StorageRecord? =
        MediaMetadataUtils.findItemByFields(
            arrayOf("name", "size"),
            arrayOf<Any>(localItem.name, localItem.size),
            metadata
        )

    /**
     * The result is null when no record with the same name and size exists. Otherwise it is the
     * outcome of the removal.
     */
    private fun removeTwinByNameAndSize(localItem: LocalItem, metadata: Table): Boolean? =
        findTupleByNameAndSize(localItem, metadata)?.let { tuple -> removeTuple(tuple, metadata) }

    private fun removeTuple(tuple: StorageRecord, metadata: Table): Boolean =
        MediaMetadataUtils.removeItem(tuple.key, metadata)

    /**
     * True only when a record exists for the item and its size is unchanged. A missing record or a
     * changed size both give false.
     */
    private fun isChangedTwin(localItem: LocalItem, metadata: Table): Boolean =
        localItem.createTuple(metadata)
            .let { item -> item != null && !localItem.isSizeChanged(item) }

    /**
     * Twin detection runs before validation, so a known item is reported as a twin even when it
     * would fail the validator.
     */
    private fun classifyForImport(localItem: LocalItem): ItemClassification = when {
        // An item counts as a twin when a record with the same name and size already exists, or
        // when the tuple lookup finds a record whose size has not changed. A known record whose
        // size did change falls through to validation, and toTupleOperations later turns it into
        // an update instead of an insert.
        hasTwinByNameAndSize(localItem, metadata) || isChangedTwin(localItem, metadata) ->
            ItemClassification.TwinItem(localItem)
        isInvalid(localItem) -> ItemClassification.NotSupportedItem(localItem)
        else -> ItemClassification.ValidItem(localItem)
    }

    private fun classifyForExclusion(localItem: LocalItem): ItemClassification =
        when {
            // The excluded metadata is checked first, so an item present in both tables reports as
            // a twin rather than as already imported.
            hasTwinByNameAndSize(localItem, excludedMetadata) -> ItemClassification.TwinItem(localItem)
            // Both the name-and-size match and the tuple lookup mark the item as already imported.
            // Either one is enough to stop it being excluded.
            hasTwinByNameAndSize(localItem, metadata) || hasTwin(localItem, metadata) ->
                ItemClassification.AlreadyImportedItem(localItem)
            // Validation runs last, so only items found in neither table are checked against the
            // validator.
            isInvalid(localItem) -> ItemClassification.NotSupportedItem(localItem)
            else -> ItemClassification.ValidItem(localItem)
        }

    // endregion

    // region Getters/Setters
    fun isEnabled(): Boolean = enabled

    /**
     * This only affects insertion of new tuples. Updates to existing records still happen while
     * the handler is disabled.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * This replaces the lookup used by toTupleOperations for both the metadata and the excluded
     * metadata tables.
     */
    fun setLocalItemTupleRetrieval(retrieval: (LocalItem, Table) -> StorageRecord?) {
        localItemTupleRetrieval = retrieval
    }
    // endregion

    companion object {

        /**
         * This no-op transformer leaves tuples unchanged, but the second bulk update still runs.
         */
        @JvmStatic
        val DefaultTransformer: (StorageRecord) -> Unit = { }

        /**
         * The size must be strictly between 0 and maxFileSize, so empty files and files exactly at
         * the limit are rejected. Names starting with '.' or '~' are also rejected. For example,
         * with a maxFileSize of 1000, a size of 999 passes and a size of 1000 fails.
         */
        fun defaultValidator(customization: Customization): (LocalItem) -> Boolean =
            { localItem ->
                localItem.size > 0L && localItem.size < customization.maxFileSize &&
                        !localItem.name.startsWith('.') && !localItem.name.startsWith('~')
            }
    }
}
