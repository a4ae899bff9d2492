/*
 * Posts a batch of items to the family with a single server request and reports the result by
 * notification. Scheduler.enqueue stores the item ids and a source id in WorkManager input data.
 * doWork looks up that source and builds a Sharer from its table and name, passing runAttemptCount
 * as Sharer's refreshId. Sharer.run calls sendShare, turns an IOException into a retry until the
 * attempt limit, and publishes a notification only on a final success or failure.
 */
package com.gallavio.android.work.family

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.controller.SelectionListener
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.storage.Table
import com.gallavio.functional.ValueSupplier
import com.gallavio.org.json.me.JSONArray
import com.gallavio.org.json.me.JSONException
import com.gallavio.org.json.me.JSONObject
import com.gallavio.platform.PlatformLocator
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtils
import app.db.SourceContext
import app.messages.MessageResolver
import java.io.IOException
import java.util.Vector

class PostToFamilyWorker(context: Context, workerParams: WorkerParameters) : BasicNetworkWorker(context, workerParams) {

    private val itemsIds: Vector<Long> by lazy {
        val array = Vector<Long>()
        inputData.getLongArray("EXTRA_ITEMS_IDS")?.let {
            array.addAll(it.toList())
        }
        array
    }

    /**
     * Read on first use, with a default id of -1 when the key is absent.
     */
    private val refreshablePlugin: SourceContext by lazy {
        val id = inputData.getInt("EXTRA_REFRESHABLE_ID", -1)
        controller.contentStore.getSourceById(id)
    }

    override fun doWork(): Result {
        // runAttemptCount starts at 0 and grows by one on each WorkManager retry; run compares it
        // against 5.
        val sharer = Sharer(itemsIds, runAttemptCount, sapiHandler, refreshablePlugin.table, refreshablePlugin.name,
            PlatformLocator.createRefreshScheduler(), controller.coreServices)
        return sharer.run()
    }

    class Sharer(
        private val itemsIds: Vector<Long>,
        private val refreshId: Int,
        private val sapiHandler: SapiHandler,
        private val metadataTable: Table,
        private val refreshableTag: String,
        private val refreshScheduler: SelectionListener,
        private val localization: MessageResolver
    )  {

        /**
         * Sends every guid in one body shaped as {"data":{"fdoids":[...]}}, so the batch succeeds
         * or fails as a whole. A response with an error object fails without a refresh; a null
         * response counts as success and triggers the refresh.
         */
        @Throws(JSONException::class, IOException::class)
        private fun sendShare(): Result {
            val data = JSONObject()
            val obj = JSONObject()
            val fdoids = JSONArray()
            for (memberId in MediaMetadataUtils.getGuidsByIds(itemsIds, metadataTable)) {
                fdoids.append(memberId)
            }
            obj.put("fdoids", fdoids)
            data.put("data", obj)
            val jsonResponse = sapiHandler.query("family/media", "share", null, null, data, "POST")
            if (jsonResponse != null && jsonResponse.has("error")) {
                return Result.failure()
            } else {
                scheduleRefresh()
                return Result.success()
            }
        }

        private fun scheduleRefresh() {
            // Requests a refresh with a fixed value rather than with ids derived from the posted
            // items.
            refreshScheduler.onItemToggled(true, 1024)
        }

        /**
         * Only an IOException sets the network flag. Any other exception, including JSONException,
         * becomes a plain failure.
         */
        fun run(): Result {
            var result : Result
            var networkErrorOccurred = false
            try {
                result = sendShare()
            } catch (e: Exception) {
                if (e is IOException) {
                    result = Result.retry()
                    networkErrorOccurred = true
                } else {
                    result = Result.failure()
                }
            }
            // Retries are allowed while fewer than 5 attempts have run
            if (result == Result.retry() && refreshId < 5) {
                // no-op, as we retry
            } else {
                // Reached on success, on plain failure, or on a retry once refreshId is 5 or more.
                // With attempts counted from 0, runs 0 to 4 return retry silently and run 5 ends
                // as a failure with the network message, so at most six runs happen and only the
                // last shows a notification.
                if (result == Result.retry()) {
                    result = Result.failure()
                }
                handleResult(result, networkErrorOccurred)
            }
            return result
        }

        /**
         * Receives only success or failure, since run converts any retry first.
         */
        private fun handleResult(result: Result, networkErrorOccurred: Boolean) {
            if (result == Result.failure()) {
                showErrorNotification(networkErrorOccurred)
            } else {
                SuccessNotification.publish()
            }
        }

        private fun getErrorMessage(networkErrorOccurred: Boolean): String {
            return if (networkErrorOccurred) {
                localization.lookup("status_network_error")
            } else {
                localization.lookup("status_generic_error")
            }
        }

        /**
         * The message is chosen for the item count with the source name, and its literal
         * ${ERROR_DETAIL} placeholder gets the network or generic cause.
         */
        private fun showErrorNotification(networkErrorOccurred: Boolean) {
            var details: String = localization.getMessageForCount("family_wall_posting_failed_notification_details", refreshableTag, itemsIds.size)
            details = StringUtils.replaceAllOccurrences(details, "\${ERROR_DETAIL}", getErrorMessage(networkErrorOccurred))
            val notification = ErrorNotification.create(localization.lookup("notification_action_family_wall_posting"), details, ErrorNotification.PersistenceType.PERMANENT)
            notification.publish()
        }

    }

    companion object Scheduler {
        /**
         * Here refreshId is the source id that doWork looks up, unlike Sharer's refreshId, which
         * carries the attempt count.
         */
        @JvmStatic
        fun enqueue(context: Context, itemsIds: List<Long>, refreshId: Int) {
            AppLogger.debug("PostToFamilyWorker", ValueSupplier { "Scheduling work" })
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val data = Data.Builder()
                .putLongArray("EXTRA_ITEMS_IDS", itemsIds.toLongArray())
                .putInt("EXTRA_REFRESHABLE_ID", refreshId)
                .build()
            val workRequest = OneTimeWorkRequest.Builder(PostToFamilyWorker::class.java)
                .setConstraints(constraints)
                .setInputData(data)
                .build()
            WorkManager.getInstance(context).enqueue(workRequest)
        }
    }
}
