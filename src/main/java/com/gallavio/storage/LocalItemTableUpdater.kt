package com.gallavio.storage

import android.os.Build
import app.db.SourceContext
import com.gallavio.client.storage.RecordFilter
import com.gallavio.client.source.StorageRecord
import com.gallavio.client.storage.Table
import com.gallavio.util.StringUtils
import com.gallavio.util.DisposableUtils
import com.gallavio.util.RxUtils
import io.reactivex.Completable
import io.reactivex.functions.Function
import java.io.File
import java.io.IOException

/**
 * Updates table storage using device storage information.
 */
class LocalItemTableUpdater(
    private val localTwinDetection: LocalTwinDetection2,
    private val refreshablePlugin: SourceContext,
    private val bufferSize: Int
) : LocalItemUpdater {

    /**
     * Parse given tuple to convert it to a [LocalItemInfo] using [localTwinDetection].
     *
     * @param tuple
     * @return nullable item info
     */
    private fun parseLocalItemInfo(tuple: StorageRecord): LocalItemInfo? {
        // Column indexes are looked up on each call, so the same parser works for full rows and
        // for the four-column projection used by updateAll.
        val name = tuple.getStringField(tuple.getColumnIndex("name"))
        val size = tuple.getLongField(tuple.getColumnIndex("size"))
        val mediaType = tuple.getStringField(tuple.getColumnIndex("media_type"))
        // Rows without a name or media type are skipped without asking twin detection.
        return if (StringUtils.isBlank(name) || StringUtils.isBlank(mediaType)) {
            null
        } else {
            localTwinDetection.findTwin(name, size, mediaType)
        }
    }

    /**
     * Writes into the record passed in, so fillFromDeviceTwin changes the caller's tuple directly; the remote
     * dirty flag is cleared because the content now matches a device item.
     */
    private fun fillTuple(tuple: StorageRecord, info: LocalItemInfo) {
        tuple.setStringField(
            tuple.getColumnIndex("item_path"),
            "file://" + info.path
        )
        tuple.setStringField(
            tuple.getColumnIndex("native_folder_name"),
            File(info.path).parentFile?.name
        )
        tuple.setLongField(
            tuple.getColumnIndex("item_remote_dirty"),
            0L
        )
        // SDK>=29: Include uri column
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The uri column is written only on Android 10 and above; on older versions that
            // column is left untouched.
            tuple.setStringField(
                tuple.getColumnIndex("item_uri"),
                info.uri.toString()
            )
        }
    }

    /**
     * Fill given tuple with device info if a twin is detected.
     *
     * @param tuple
     * @return completable
     */
    override fun fillFromDeviceTwin(tuple: StorageRecord): Completable {
        // Work is deferred until subscription; when no twin is found the tuple is left as it was
        // and the completable still completes.
        return Completable.fromAction {
            parseLocalItemInfo(tuple)?.let { info ->
                fillTuple(tuple, info)
            }
        }
    }

    /**
     * Fetch all items from table storage and update corresponding
     * tuples in table by detecting twins on device storage.
     *
     * @return completable
     */
    @Throws(IOException::class)
    override fun updateAll(): Completable {
        // The table is opened eagerly when updateAll is called, before anyone subscribes.
        val table = refreshablePlugin.table
        table.open()
        val filter = RecordFilter()
        filter.setProjection(
            arrayOf(
                "id",
                "name",
                "size",
                "media_type"
            )
        )
        // Only rows with a twin become update rows, keyed by the original key; they are sent to
        // the table in chunks of bufferSize, with a smaller last chunk.
        return Completable.fromObservable(
            RxUtils.toObservable(table.query(filter))
                .flatMapMaybe { tuple ->
                    DisposableUtils.maybeOf(parseLocalItemInfo(tuple)?.let { info ->
                        table.createNewRow(tuple.key)
                            .also { fillTuple(it, info) }
                    })
                }
                .map(TupleRowMapper(table))
                .buffer(bufferSize)
                .map(BulkUpdateConsumer(table))
        )
    }

    /**
     * Turns each filled row into a table operation with code 1.
     */
    private class TupleRowMapper(
        private val table: Table
    ) : Function<StorageRecord, Table.TupleOperation> {
        override fun apply(updatedTuple: StorageRecord): Table.TupleOperation {
            // Wraps the updated tuple in a table operation of type 1
            return table.TupleOperation(1, updatedTuple)
        }
    }

    /**
     * Applies one buffered chunk in a single bulk call; the Unit result is discarded by
     * fromObservable.
     */
    private class BulkUpdateConsumer(
        private val table: Table
    ) : Function<List<Table.TupleOperation>, Unit> {
        override fun apply(it: List<Table.TupleOperation>) {
            table.bulkOperations(it)
        }
    }
}
