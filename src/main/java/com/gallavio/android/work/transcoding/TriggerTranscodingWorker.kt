/*
 * Schedules and runs background work that asks the server to transcode one media item. `enqueue`
 * packs an item id and a source id into the request's input data and requires a connected network.
 * `doWork` reads both values back, resolves the source's metadata table, and hands off to
 * `TranscodingRequest`. `TranscodingRequest` looks up the item's guid and POSTs it to the
 * `media/video` `transcode` endpoint. On success it saves status "P" through
 * `TranscodingRelation`; an `IOException` asks WorkManager to retry, and any other problem ends
 * the work as failed.
 */
package com.gallavio.android.work.transcoding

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
import com.gallavio.client.source.media.TranscodingRelation
import com.gallavio.client.storage.Table
import com.gallavio.org.json.me.JSONObject
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.AppLogger
import java.io.IOException

class TriggerTranscodingWorker(context: Context, workerParams: WorkerParameters) : BasicNetworkWorker(context, workerParams) {
    /**
     * Falls back to -1 when the key is missing. Being lazy, it is read from `inputData` only when
     * first used in `doWork`.
     */
    private val itemId by lazy { inputData.getLong(PARAM_ITEM_ID, -1L) }
    /**
     * The source lookup runs on first access, using the controller inherited from
     * `BasicNetworkWorker`; a missing id is passed on as -1.
     */
    private val refreshablePlugin by lazy {
        val refreshableId = inputData.getInt(PARAM_REFRESHABLE_ID, -1)
        controller.getContentStore().getSourceById(refreshableId)
    }

    override fun doWork(): ListenableWorker.Result {
        val metadataTable = refreshablePlugin.table
        val transcodingRelation = TranscodingRelation()
        // Each run builds a new `TranscodingRelation`, and the `Result` from `transcode` becomes
        // the worker's result unchanged.
        return TranscodingRequest(itemId, metadataTable, sapiHandler, transcodingRelation).transcode()
    }

    companion object {
        private val TAG = "TriggerTranscodingWorker"

        private val PARAM_ITEM_ID = "EXTRA_ITEM_ID"
        private val PARAM_REFRESHABLE_ID = "EXTRA_REFRESHABLE_ID"

        @JvmStatic
        public fun enqueue(context: Context, itemId: Long, sourceId: Int) {
            AppLogger.debug(TAG) { "Scheduling work" }
            val workManager = WorkManager.getInstance(context)
            val requestBuilder = OneTimeWorkRequest.Builder(TriggerTranscodingWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(
                    Data.Builder()
                        .putLong(PARAM_ITEM_ID, itemId)
                        .putInt(PARAM_REFRESHABLE_ID, sourceId)
                        .build()
                )
                .build()
            // This is a plain enqueue, not unique work, so calling it twice for the same item
            // schedules two separate requests.
            workManager.enqueue(requestBuilder)
        }
    }

    class TranscodingRequest(
        private val itemId: Long,
        private val metadataTable: Table,
        private val sapiHandler: SapiHandler,
        private val transcodingRelation: TranscodingRelation
    ) {

        /**
         * The request body has the shape {"data": {"id": <guid>}}.
         */
        fun transcode(): ListenableWorker.Result {
            try {
                AppLogger.info(TAG) { "Requesting video transcoding for item: $itemId" }
                val request = JSONObject()
                val data = JSONObject()
                request.put("data", data)
                data.put("id", MediaMetadataUtils.getGuidById(itemId, metadataTable))

                val response = sapiHandler.query("media/video", "transcode", null, null, request, "POST")
                // A null response has no "error" key, so it takes the else branch and is treated
                // as success.
                if (response != null && response.has("error")) {
                    val error = response.opt("error")
                    AppLogger.error(TAG) { "Failed to trigger transcoding: $error" }
                    return ListenableWorker.Result.failure()
                } else {
                    // The guid is looked up a second time here, and the status is written only
                    // after the response shows no error.
                    transcodingRelation.saveStatus(MediaMetadataUtils.getGuidById(itemId, metadataTable), "P")
                    AppLogger.info(TAG) { "Transcoding request succeeded" }
                    return ListenableWorker.Result.success()
                }
            } catch (e: IOException) {
                // An `IOException` is caught before the general `Throwable` clause, so network
                // errors lead to a WorkManager retry instead of a permanent failure.
                AppLogger.error(TAG, { "Failed to trigger transcoding, going to retry" }, e)
                return ListenableWorker.Result.retry()
            } catch (e: Throwable) {
                // Every other throwable, including one from the guid lookup or from `saveStatus`,
                // ends the work as failed with no retry.
                AppLogger.error(TAG, { "Failed to trigger transcoding" }, e)
                return ListenableWorker.Result.failure()
            }

        }
    }
}
