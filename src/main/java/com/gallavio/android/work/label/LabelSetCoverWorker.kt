/*
 * Sets a label's cover item on the server from a background job and mirrors the result locally.
 * enqueue packs the item id, the label and a refreshable id into the work input and requires a
 * connected network. doWork reads these values back lazily and passes them, with controller
 * services, to LabelSetCoverWorkerLogic. Its execute method shows a toast and posts a set-cover
 * request. It then stores the returned or locally built cover, posts a bus update, and notifies
 * the user once no further retry will run.
 */
package com.gallavio.android.work.label

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.db.SourceContext
import app.messages.MessageResolver
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.source.Label
import com.gallavio.client.source.Labels
import com.gallavio.client.source.LabelsBusMessage
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.storage.Table
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.dal.CoverRepository
import com.gallavio.dal.LocalCoverRepository
import com.gallavio.functional.ValueSupplier
import com.gallavio.json.JsonParserImpl
import com.gallavio.label.model.Cover
import com.gallavio.org.json.me.JSONObject
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtils
import com.gallavio.util.bus.BusMessage
import com.gallavio.util.bus.BusRegistry
import java.io.IOException

class LabelSetCoverWorker(
    context: Context,
    workerParams: WorkerParameters
) : BasicNetworkWorker(context, workerParams) {

    companion object {

        /**
         * The keys written here must match those read by the lazy properties below; the label
         * itself is flattened through putLabel and read back by getLabel.
         */
        @JvmStatic
        fun enqueue(context: Context, itemId: Long, label: Label, refreshableId: Int) {
            AppLogger.debug("LabelSetCoverWorker", { "Scheduling work" })

            WorkManager.getInstance(context)
                .enqueue(OneTimeWorkRequest.Builder(LabelSetCoverWorker::class.java)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(
                        Data.Builder()
                            .putLong("EXTRA_ITEM_ID", itemId)
                            .putLabel(label)
                            .putInt("EXTRA_REFRESHABLE_ID", refreshableId)
                            .build()
                    )
                    .build()
                )
        }
    }

    /**
     * Resolved on first access from EXTRA_REFRESHABLE_ID, which falls back to -1 when absent. It
     * supplies both the metadata table and the account key that the logic uses as refreshableTag.
     */
    private val refreshablePlugin: SourceContext by lazy {
        val refreshableId = inputData.getInt("EXTRA_REFRESHABLE_ID", -1)

        return@lazy controller.contentStore.getRefreshablePlugin(refreshableId)
    }

    private val label: Label by lazy {
        inputData.getLabel()
    }

    private val itemId: Long by lazy {
        inputData.getLong("EXTRA_ITEM_ID", -1L)
    }

    /**
     * Passes runAttemptCount as retryCount; execute compares it with 5 to decide when a retryable
     * failure becomes final.
     */
    override fun doWork(): ListenableWorker.Result {
        return LabelSetCoverWorkerLogic(
            label,
            itemId,
            controller.labels,
            refreshablePlugin.table,
            runAttemptCount,
            sapiHandler,
            refreshablePlugin.accountKey,
            LocalCoverRepository.getInstance(),
            controller.localization,
            controller.displayManager
        ).execute()
    }

    /**
     * Holds the upload logic apart from the worker, so every dependency arrives through the
     * constructor.
     */
    class LabelSetCoverWorkerLogic(
        private val label: Label,
        private val itemId: Long,
        private val labels: Labels,
        private val metadataTable: Table,
        private val retryCount: Int,
        private val sapiHandler: SapiHandler,
        private val refreshableTag: String,
        private val coverRepository: CoverRepository,
        private val localization: MessageResolver,
        private val displayManager: ScreenNavigator
    ) {

        /**
         * Resolved lazily, on the first access in uploadCover, where it maps the local label id to
         * its server guid.
         */
        private val labelsTable by lazy { labels.labelsTable }

        /**
         * Success and server-reported errors are final at once, while an IOException yields retry
         * until retryCount reaches 5. Trace: runs with runAttemptCount 0 through 4 that hit an
         * IOException return retry without notifying. On the sixth run (count 5) the retry becomes
         * failure and the network-error notification is published.
         */
        fun execute(): ListenableWorker.Result {
            var result: ListenableWorker.Result
            // Stays true only on the IOException path, where it selects the network error detail;
            // success and other exceptions clear it, so the generic detail is used.
            var showErrorDialog = true
            try {
                // Runs on every attempt, including retries, and any exception it throws is handled
                // like an upload failure.
                showCoverChangeToast()
                result = uploadCover()
                showErrorDialog = false
            } catch (e: Exception) {
                if (e is IOException)
                    result = ListenableWorker.Result.retry()
                else {
                    result = ListenableWorker.Result.failure()
                    showErrorDialog = false
                }
            }
            // Notify only when no further retry will be attempted
            if (ListenableWorker.Result.retry() != result || retryCount >= 5) {
                // A retry that reaches this point means attempts are exhausted, so it is reported
                // and returned as failure, which stops further scheduling.
                if (ListenableWorker.Result.retry() == result) {
                    result = ListenableWorker.Result.failure()
                }
                handleResult(
                    result,
                    showErrorDialog
                )
            }
            return result
        }

        /**
         * Face labels use a plain lookup, while other labels use the refreshable-specific fallback
         * message. Both texts may contain the ${LABEL_NAME} placeholder, which is replaced with
         * the label name.
         */
        private fun showCoverChangeToast() {
            val toastMessage = if (label.isFace)
                localization.lookup("coverchange_face_toast")
            else
                localization.getFallbackMessage(
                    "coverchange_label_toast",
                    refreshableTag
                )

            displayManager.showLongToast(
                StringUtils.replaceAllOccurrences(toastMessage, "\${LABEL_NAME}", label.name)
            )
        }

        /**
         * Sends both ids as server guids: the item guid comes from the metadata table and the
         * label guid from the labels table. The item guid is also parsed to a number, in case a
         * local cover has to be built from it.
         */
        private fun uploadCover(): ListenableWorker.Result {
            val body = JSONObject()

            val data = JSONObject()
            val localItemId = itemId
            val itemMessageId = MediaMetadataUtils.getGuidById(localItemId, metadataTable)
            val remoteItemId = itemMessageId.toLong()

            val labelMessageId = MediaMetadataUtils.getGuidById(label.id, labelsTable)

            data.put("labelid", labelMessageId)
            data.put("coverid", itemMessageId)
            body.put("data", data)

            val result = sapiHandler.query("label", "set-cover", null, null, body, "POST")
            // Only a response carrying an error key fails. A null response, or one without data,
            // still counts as success and falls back to a locally built cover.
            return if (result != null && result.has("error")) {
                ListenableWorker.Result.failure()
            } else {
                saveCover(
                    result?.optJSONObject("data"),
                    label.id,
                    remoteItemId
                )
                ListenableWorker.Result.success()
            }
        }

        /**
         * Prefers the cover object returned by the server, parsed with the default JSON parser;
         * otherwise it creates an empty Cover whose coverItemId is the remote item id. Either way
         * the cover is stored under the local label id, and a LabelsBusMessage with UPDATED is
         * posted for listeners.
         */
        private fun saveCover(data: JSONObject?, localLabelId: Long, remoteItemId: Long) {
            val cover: Cover
            if (data != null && data.has("cover")) {
                val coverObject = data.optJSONObject("cover")
                AppLogger.info("LabelSetCoverWorker", RemoteCoverLogMessage(coverObject))
                cover = JsonParserImpl
                    .default
                    .fromJson(
                        coverObject.toString(),
                        Cover::class.java
                    )!!
            } else {
                AppLogger.info("LabelSetCoverWorker", LocalCoverLogMessage.instance)
                cover = Cover()
                cover.coverItemId = remoteItemId
            }
            coverRepository.setCover(localLabelId, cover)
            BusRegistry.post(LabelsBusMessage(label.id, BusMessage.Action.UPDATED))
        }

        /**
         * Failure publishes a permanent error notification whose details fill ${LABEL_NAME} first
         * and then ${ERROR_DETAIL}; any other result publishes the success notification.
         */
        private fun handleResult(result: ListenableWorker.Result, showErrorDialog: Boolean) {
            if (ListenableWorker.Result.failure() == result) {
                val failureNotificationTitle = localization.getFallbackMessage(
                    "notification_action_changecover_label",
                    refreshableTag
                )

                val details = StringUtils.replaceAllOccurrences(
                    localization.getFallbackMessage(
                        "changecover_label_failed_notification_details",
                        refreshableTag
                    ),
                    "\${LABEL_NAME}",
                    label.name
                )

                val failureNotificationDetails = StringUtils.replaceAllOccurrences(
                    details,
                    "\${ERROR_DETAIL}",
                    getFailureDetail(showErrorDialog)
                )

                ErrorNotification.create(
                    failureNotificationTitle,
                    failureNotificationDetails,
                    ErrorNotification.PersistenceType.PERMANENT
                ).publish()
            } else {
                SuccessNotification.publish()
            }
        }

        /**
         * True means retries ran out on network errors; false covers server errors and non-IO
         * exceptions.
         */
        private fun getFailureDetail(showErrorDialog: Boolean): String {
            return if (showErrorDialog) {
                localization.lookup("add_to_label_failed_notification_detail_network_error")
            } else {
                localization.lookup("add_to_label_failed_notification_detail_generic_error")
            }
        }

        /**
         * Log text is passed to AppLogger.info as a supplier rather than a ready string. The
         * remote variant embeds the cover JSON.
         */
        private class RemoteCoverLogMessage(
            private val coverObject: JSONObject?
        ) : ValueSupplier<String> {

            override fun get(): String {
                return "Updating local label cover with remote info: $coverObject"
            }
        }

        private class LocalCoverLogMessage : ValueSupplier<String> {

            override fun get(): String  {
                return "Updating local label cover with local label id"
            }

            companion object {
                /**
                 * The local message has no state, so a single shared instance serves every call.
                 */
                val instance = LocalCoverLogMessage()
            }
        }
    }
}
