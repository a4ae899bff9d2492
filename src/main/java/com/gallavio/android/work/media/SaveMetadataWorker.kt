/*
 * Sends an item's changed metadata fields to the server as background work and then clears the
 * item's dirty flag. enqueue packs the item id, the field names and the source id into the work
 * input, and needs a connected network. The worker reads those inputs lazily and passes them to
 * SaveMetadataWorkerLogic, together with the attempt count and the SAPI handler. That class loads
 * the item row, builds a JSON body keyed by the item's GUID, and POSTs it to "upload/<media type>"
 * with the action "save-metadata". A retry result leaves the dirty flag set, while success and
 * failure both clear it.
 */
package com.gallavio.android.work.media

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.storage.Table
import com.gallavio.functional.ValueSupplier
import com.gallavio.org.json.me.JSONObject
import com.gallavio.sapisync.SapiErrorResponse
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.AppLogger
import java.io.IOException

/**
 * Constructor of SaveMetadataWorker.
 *
 * @param context Application context.
 * @param workerParams Parameters to setup the internal state of this.
 */
class SaveMetadataWorker(context: Context, workerParams: WorkerParameters) :
    BasicNetworkWorker(context, workerParams) {

    /**
     * A missing id falls back to -1, which is passed on to the lookups unchanged.
     */
    private val itemId by lazy { inputData.getLong(EXTRA_ITEM_ID, -1L) }
    /**
     * An absent field list becomes an empty array, so the request then carries only the id.
     */
    private val metadataFields by lazy { inputData.getStringArray(EXTRA_METADATA_FIELDS) ?: emptyArray() }
    /**
     * The source is resolved only when doWork reads its table, and an absent id falls back to -1.
     */
    private val refreshablePlugin by lazy {
        controller.contentStore.getSourceById(
            inputData.getInt(
                EXTRA_REFRESHABLE_ID,
                -1
            )
        )
    }

    /**
     * A new logic object is built on each run, so runAttemptCount always reflects the current
     * attempt.
     */
    override fun doWork(): ListenableWorker.Result = SaveMetadataWorkerLogic(
        itemId = itemId,
        metadataTable = refreshablePlugin.table,
        metadataFields = metadataFields,
        runAttemptCount = runAttemptCount,
        sapiHandler = sapiHandler
    ).execute()

    /**
     * Takes plain values instead of worker state, so it can be built without WorkerParameters.
     */
    class SaveMetadataWorkerLogic(
        private val itemId: Long,
        private val metadataTable: Table,
        private val metadataFields: Array<String>,
        private val runAttemptCount: Int,
        private val sapiHandler: SapiHandler
    ) {

        private val fieldNameMap = mapOf(
            "name" to "name",
            "favorite" to "favorite"
        )

        // The row is loaded once, on first use, and is then shared by the GUID, the media type and
        // the body-building steps.
        private val item by lazy {
            MediaMetadataUtils.findItem(itemId, metadataTable)
        }

        private val itemGuid by lazy {
            MediaMetadataUtils.getGuid(item)
        }

        private val itemMediaType by lazy {
            MediaMetadataUtils.getRawMediaType(item)
        }

        fun execute(): ListenableWorker.Result {
            AppLogger.info(TAG, PerformLogMessage)
            // Built outside the try, because buildRequestBody catches its own exceptions and
            // returns whatever it has put so far.
            val data = buildRequestBody()
            return try {
                // If the row has not loaded yet, reading itemMediaType here loads it, and any
                // exception from that or from the query goes to handleException.
                val response = sapiHandler.query(
                    "upload/$itemMediaType",
                    "save-metadata",
                    null, null, data, "POST"
                )
                // An error is detected from the contents of the response JSON, not from a thrown
                // exception.
                if (SapiErrorResponse.hasError(response)) {
                    handleSapiError(SapiErrorResponse.fromJson(response))
                } else {
                    onSuccess()
                }
            } catch (e: Exception) {
                handleException(e)
            }
        }

        private fun onSuccess(): ListenableWorker.Result {
            AppLogger.info(TAG, SuccessLogMessage)
            clearDirty()
            return ListenableWorker.Result.success()
        }

        // Produces {"data": {"id": guid, field: value, ...}}. For example, fields ["favorite"]
        // with a stored value of 1 give {"data": {"id": guid, "favorite": true}}.
        private fun buildRequestBody(): JSONObject = JSONObject().apply {
            try {
                val props = JSONObject().apply {
                    put("id", itemGuid)
                    metadataFields.forEach { field ->
                        val value = item.getValue(item.getColumnIndex(field))
                        val key = fieldNameMap[field]
                        put(key, normalizeValue(field, value))
                    }
                }
                put(DATA_TAG, props)
            } catch (e: Exception) {
                AppLogger.error(TAG, PrepareFailedLogMessage, e)
            }
        }

        // Reloads the row by id instead of reusing item, sets dirty to 0 and saves the row back.
        private fun clearDirty() {
            metadataTable.findRecordById(itemId).apply {
                setLong(getColumnIndex("dirty"), 0)
                MediaMetadataUtils.saveItem(this, metadataTable)
            }
        }

        private fun handleSapiError(response: SapiErrorResponse): ListenableWorker.Result {
            AppLogger.error(TAG, FailedSaveLogMessage(response))
            // runAttemptCount starts at 0, so MED-1000 is retried on the runs with counts 0 and 1,
            // and the run with count 2 gives up, clears dirty and fails.
            return if (MED_1000 == response.code && runAttemptCount <= 1) {
                AppLogger.info(TAG, RetryLogMessage)
                ListenableWorker.Result.retry()
            } else {
                clearDirty()
                ListenableWorker.Result.failure()
            }
        }

        private fun handleException(e: Exception): ListenableWorker.Result {
            AppLogger.error(TAG, FailureLogMessage, e)
            // IOException is treated as transient and retried without a limit in this code, while
            // any other exception clears dirty and fails.
            return if (e is IOException) {
                ListenableWorker.Result.retry()
            } else {
                clearDirty()
                ListenableWorker.Result.failure()
            }
        }

        // Favorite is stored as a Long. Only a value equal to 1L becomes true, and 0L, any other
        // number, or an Int 1 gives false.
        private fun normalizeValue(key: String, value: Any): Any {
            return when (key) {
                "favorite" -> value == 1L
                else -> value
            }
        }
    }

    companion object {

        /**
         * Creates the [SaveMetadataWorker] work request and enqueues it.
         *
         * @param context Application context.
         * @param itemId The item id.
         * @param fields Metadata fields to be synchronized.
         * @param refreshableId The refreshable plugin id.
         */
        @JvmStatic
        fun enqueue(
            context: Context,
            itemId: Long,
            fields: Array<String>,
            refreshableId: Int
        ) {
            AppLogger.debug(TAG, ScheduleLogMessage)
            val inputData = Data.Builder()
                .putLong(EXTRA_ITEM_ID, itemId)
                .putStringArray(EXTRA_METADATA_FIELDS, fields)
                .putInt(EXTRA_REFRESHABLE_ID, refreshableId)
                .build()
            // The work is held until the device has a connected network.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val workRequest = OneTimeWorkRequest.Builder(SaveMetadataWorker::class.java)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build()
            // Plain enqueue rather than unique work, so repeated calls for the same item queue
            // separate saves.
            WorkManager.getInstance(context).enqueue(workRequest)
        }

        private object ScheduleLogMessage : ValueSupplier<String> {
            override fun get() = "Scheduling work"
        }

        private object SuccessLogMessage : ValueSupplier<String> {
            override fun get() = "Save metadata succeeded"
        }

        private object PerformLogMessage : ValueSupplier<String> {
            override fun get() = "Performing save metadata"
        }

        private object PrepareFailedLogMessage : ValueSupplier<String> {
            override fun get() = "Failed to prepare request"
        }

        private object RetryLogMessage : ValueSupplier<String> {
            override fun get() = "Retrying save metadata"
        }

        /**
         * Adds the server's error code to the log text.
         */
        private class FailedSaveLogMessage(private val response: SapiErrorResponse) :
            ValueSupplier<String> {
            override fun get() = "Save metadata failed: " + response.code
        }

        private object FailureLogMessage : ValueSupplier<String> {
            override fun get() = "Save metadata failed"
        }
    }
}

/**
 * Private top-level constants are visible throughout this file, including the companion and the
 * nested logic class.
 */
private const val TAG = "SaveMetadataWorker"

// Data tag
private const val DATA_TAG = "data"

// Input extra names
private const val EXTRA_ITEM_ID = "EXTRA_ITEM_ID"
private const val EXTRA_METADATA_FIELDS = "EXTRA_METADATA_FIELDS"
private const val EXTRA_REFRESHABLE_ID = "EXTRA_REFRESHABLE_ID"

// Error code for which the request is retried once
private const val MED_1000 = "MED-1000"
