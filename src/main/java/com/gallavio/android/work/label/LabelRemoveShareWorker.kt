/*
 * Removes a label's sharing on the server as background work and mirrors the change in the local
 * labels table. RemoveShareScheduler.enqueue packs the label and a source id into the work input
 * and requires a connected network. WorkManager then runs doWork, which resolves those inputs
 * lazily and hands them to RemoveShareTask. The task shows a toast, posts the request and maps the
 * outcome to a WorkManager Result, retrying on IO errors until the attempt limit. Notifications
 * are published only for a final outcome, never for a pending retry.
 */
package com.gallavio.android.work.label

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.db.SourceContext
import app.messages.MessageResolver
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.services.ExternalServiceHandler
import com.gallavio.client.source.Label
import com.gallavio.client.source.StorageRecord
import com.gallavio.client.storage.Table
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.functional.ValueSupplier
import com.gallavio.org.json.me.JSONObject
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtils
import com.gallavio.util.bus.BusRegistry
import java.io.IOException

/**
 * Handles the removal of a label share.
 * @see RemoveShareScheduler
 */
open class LabelRemoveShareWorker(
    context: Context,
    workerParams: WorkerParameters,
) : BasicNetworkWorker(context, workerParams) {

    /**
     * Builds a fresh task per run; runAttemptCount is 0 on the first run and grows with each
     * retry, so it drives the retry cap in execute. Reading label and refreshablePlugin here
     * triggers their lazy loading from inputData.
     */
    override fun doWork(): Result {
        return RemoveShareTask(
            label = label,
            sapiHandler = sapiHandler,
            localization = controller.localization,
            displayManager = controller.displayManager,
            attempt = runAttemptCount,
            labelsTable = controller.labels.labelsTable,
            refreshableTag = refreshablePlugin.accountKey,
        ).execute()
    }

    /**
     * Gets everything one run needs through its constructor, so its logic depends on the worker
     * only through these arguments.
     */
    class RemoveShareTask(
        private val label: Label,
        private val labelsTable: Table,
        private val attempt: Int,
        private val refreshableTag: String,
        private val sapiHandler: SapiHandler,
        private val localization: MessageResolver,
        private val displayManager: ScreenNavigator,
    ) {

        /**
         * @return the result of the task execution
         */
        fun execute(): Result {
            var result: Result
            // Records the kind of failure so the failure notification can pick a network-specific
            // detail text.
            var isIoException = false
            try {
                // The toast is inside the try, so an exception thrown while showing it is
                // classified the same way as a request error.
                showStartToast()
                result = sendRemoveRequest()
            } catch (e: Exception) {
                // Only IOException is treated as transient; any other exception fails at once,
                // with no retry.
                if (e is IOException) {
                    result = Result.retry()
                    isIoException = true
                } else {
                    result = Result.failure()
                }
            }
            // Report the outcome unless a retry is still allowed (fewer than 5 attempts)
            if (Result.retry() != result || attempt >= 5) {
                // Example: attempt 2 with an IOException returns retry and shows nothing; attempt
                // 5 with an IOException turns the retry into failure here and shows the
                // network-error notification.
                if (Result.retry() == result) {
                    result = Result.failure()
                }
                finish(result, isIoException)
            }
            return result
        }

        /**
         * Cleanup and notify associated components about the result of the attempts
         * to remove the label.
         *
         * @param result the result of the task
         * @param isIoException whether the error of the unsuccessful attempt was caused by an IO exception
         */
        private fun finish(result: Result, isIoException: Boolean) {
            // The success branch also posts a label change on the bus so listeners can react.
            if (Result.failure() == result) {
                notifyFailure(isIoException)
            } else {
                SuccessNotification.publish()
                BusRegistry.post(ExternalServiceHandler.LabelChangeMessage(true))
            }
        }

        private fun notifyFailure(hadException: Boolean) {
            // Fills the ${ERROR_DETAIL} placeholder of the source-specific template with the
            // network or generic detail text.
            val message = StringUtils.replaceAllOccurrences(
                localization.getFallbackMessage(
                    "share_remove_label_failed_notification_detailed_message",
                    refreshableTag
                ),
                "\${ERROR_DETAIL}",
                errorDetail(hadException)
            )
            ErrorNotification.create(
                localization.getFallbackMessage(
                    "notification_action_external_service_remove_label",
                    refreshableTag
                ),
                message,
                ErrorNotification.PersistenceType.PERMANENT
            ).publish()
        }

        private fun sendRemoveRequest(): Result {
            val data = JSONObject()
            val labelData = JSONObject()
            // The request identifies the label by its guid as a Long, while updateLocalLabel uses
            // the local id.
            labelData.put("labelid", java.lang.Long.valueOf(label.guid))
            data.put("data", labelData)
            val server: JSONObject? =
                sapiHandler.query("label", "remove-from-sets", null, null, data, "POST")
            // A null reply counts as success; only a reply containing an "error" key fails, and
            // that failure is final rather than retried.
            return if (server != null && server.has("error")) {
                Result.failure()
            } else {
                updateLocalLabel()
                Result.success()
            }
        }

        /**
         * Notify local database that the label share was removed and set the collaborative
         * property to false.
         */
        private fun updateLocalLabel() {
            // Exceptions here are logged and swallowed, so a failed local update still leaves the
            // task reporting success.
            try {
                labelsTable.open()
                val item: StorageRecord = labelsTable.getRecord(label.id)
                // Setting set_id to -1 and collaborative to 0 marks the local record as no longer
                // shared.
                item.setLong(item.getFieldIndex("set_id"), -1L)
                item.setLong(item.getFieldIndex("collaborative"), 0L)
                labelsTable.update(item)
            } catch (e: Exception) {
                AppLogger.error(
                    "LabelRemoveShareWorker",
                    ValueSupplier { "Failed to update local label ${label.name}" },
                    e
                )
            }
        }

        private fun errorDetail(isIoException: Boolean) =
            if (isIoException) {
                localization.lookup("common_network_error")
            } else {
                localization.lookup("share_remove_failed_notification_detail_generic_error")
            }

        private fun showStartToast() {
            displayManager.showLongToast(
                localization.getFallbackMessage(
                    "remove_share_label_toast",
                    refreshableTag,
                )
            )
        }
    }

    companion object RemoveShareScheduler {
        /**
         * Enqueue a label removal share action.
         *
         * @param context the application context
         * @param label the label to remove share
         * @param refreshablePluginId the id of the refreshable the label was created in
         */
        @JvmStatic
        fun enqueue(
            context: Context,
            label: Label,
            refreshablePluginId: Int,
        ) {
            AppLogger.debug(
                "LabelRemoveShareWorker",
                ValueSupplier { "Scheduling work" }
            )
            // The CONNECTED constraint keeps the work waiting until a network is available; each
            // call enqueues a separate request.
            WorkManager
                .getInstance(context)
                .enqueue(
                    OneTimeWorkRequest
                        .Builder(LabelRemoveShareWorker::class.java)
                        .setConstraints(
                            Constraints
                                .Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        )
                        .setInputData(
                            Data
                                .Builder()
                                .apply {
                                    putLabel(label)
                                    // This key must match the one read by refreshablePlugin.
                                    putInt("EXTRA_REFRESHABLE_ID", refreshablePluginId)
                                }
                                .build()
                        )
                        .build()
                )
        }
    }

    private val label: Label by lazy {
        inputData.getLabel()
    }

    private val refreshablePlugin: SourceContext by lazy {
        // A missing id yields -1, which is passed to getSourceById unchanged.
        val refreshablePluginId = inputData.getInt(
            "EXTRA_REFRESHABLE_ID",
            -1
        )
        controller.contentStore.getSourceById(refreshablePluginId)
    }
}
