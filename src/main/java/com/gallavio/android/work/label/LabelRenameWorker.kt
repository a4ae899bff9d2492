/*
 * Renames a label on the server as background work, then stores the new name locally and announces
 * it on the bus. RenameScheduler.enqueue stores the label, which already carries the new name, and
 * a source id in the work input and waits for a connected network. doWork resolves those inputs
 * lazily and runs RenameTask. The task shows a toast, sends the request and maps the outcome to a
 * WorkManager Result, retrying on IO errors until the attempt limit. Success or failure
 * notifications appear only once the outcome is final.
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
import com.gallavio.client.source.Label
import com.gallavio.client.source.LabelsBusMessage
import com.gallavio.client.source.Labels
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.functional.ValueSupplier
import com.gallavio.org.json.me.JSONObject
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtils
import com.gallavio.util.bus.BusMessage
import com.gallavio.util.bus.BusRegistry
import java.io.IOException

/**
 * Handles the communication required in renaming a label.
 * @see RenameScheduler
 */
open class LabelRenameWorker(
    context: Context,
    workerParams: WorkerParameters,
) : BasicNetworkWorker(
    context,
    workerParams
) {
    /**
     * runAttemptCount starts at 0 and grows with each retry, which execute uses to cap retries.
     */
    override fun doWork(): Result {
        return RenameTask(
            label = label,
            labels = controller.labels,
            sapiHandler = sapiHandler,
            localization = controller.localization,
            displayManager = controller.displayManager,
            attempt = runAttemptCount,
            refreshableTag = refreshablePlugin.accountKey,
        ).execute()
    }

    /**
     * Gets all collaborators as constructor arguments, so its logic depends on the worker only
     * through these arguments.
     */
    class RenameTask(
        private val label: Label,
        private val labels: Labels,
        private val attempt: Int,
        private val sapiHandler: SapiHandler,
        private val refreshableTag: String,
        private val localization: MessageResolver,
        private val displayManager: ScreenNavigator,
    ) {
        /**
         * @return the result of the task execution
         */
        fun execute(): Result {
            var result: Result
            // Lets notifyFailure choose between network and generic error text.
            var isIoException = false
            try {
                // Showing the toast inside the try means its exceptions are classified like
                // request errors.
                showRenameToast()
                result = sendRenameRequest()
            } catch (e: Exception) {
                // IOException is the only retried case; other exceptions fail immediately.
                if (e is IOException) {
                    result = Result.retry()
                    isIoException = true
                } else {
                    result = Result.failure()
                }
            }
            // Report the outcome unless a retry is still allowed (fewer than 5 attempts)
            if (Result.retry() != result || attempt >= 5) {
                // Example: an IOException at attempt 4 returns retry quietly; at attempt 5 it
                // becomes failure here and the user sees the network-error detail.
                if (Result.retry() == result) {
                    result = Result.failure()
                }
                finish(result, isIoException)
            }
            return result
        }

        /**
         * Update the local database and notify bus listeners of the change.
         */
        private fun saveLocally() {
            // Runs only after the server accepted the rename, so the local name never changes
            // ahead of the server.
            labels.renameLabel(label.id, label.name)
            // Listeners receive the label id with the UPDATED action.
            BusRegistry.post(
                LabelsBusMessage(
                    label.id,
                    BusMessage.Action.UPDATED
                )
            )
        }

        private fun showRenameToast() {
            // Labels of FACE origin pass their origin as an extra argument to resolveWithFallback;
            // all other origins use the plain template.
            val message = if (label.origin == Labels.Origin.FACE.toString()) {
                localization.resolveWithFallback(
                    "rename_label_toast",
                    refreshableTag,
                    label.origin
                )
            } else {
                localization.resolveWithFallback("rename_label_toast", refreshableTag)
            }
            // Replaces the ${LABEL_NAME} placeholder with the label's new name before showing the
            // toast.
            displayManager.showLongToast(
                StringUtils.replaceAllOccurrences(
                    message,
                    "\${LABEL_NAME}",
                    label.name
                )
            )
        }

        private fun sendRenameRequest(): Result {
            val data = JSONObject()
            val labelData = JSONObject()
            // The server id is looked up from the local id through the labels table and sent
            // together with the new name.
            labelData.put(
                "labelid",
                MediaMetadataUtils.getGuidById(label.id, labels.labelsTable)
            )
            labelData.put("name", label.name)
            data.put("data", labelData)
            val server: JSONObject? =
                sapiHandler.query("label", "save", null, null, data, "POST")
            // A null reply counts as success; only a reply carrying an "error" key fails, and that
            // failure is not retried.
            return if (server != null && server.has("error")) {
                Result.failure()
            } else {
                saveLocally()
                Result.success()
            }
        }

        /**
         * The success path publishes only a notification, because saveLocally has already posted
         * the bus update.
         */
        private fun finish(result: Result, isIoException: Boolean) {
            if (Result.failure() == result) {
                notifyFailure(isIoException)
            } else {
                SuccessNotification.publish()
            }
        }

        private fun notifyFailure(hadException: Boolean) {
            var message = localization.getFallbackMessage(
                "rename_label_failed_notification_details",
                refreshableTag
            )
            // Both placeholders in the template are replaced in turn, first the label name, then
            // the error detail.
            message = StringUtils.replaceAllOccurrences(
                message,
                "\${LABEL_NAME}",
                label.name
            )
            message = StringUtils.replaceAllOccurrences(
                message,
                "\${ERROR_DETAIL}",
                errorDetail(hadException)
            )
            ErrorNotification.create(
                localization.getFallbackMessage(
                    "notification_action_rename_label",
                    refreshableTag
                ),
                message,
                ErrorNotification.PersistenceType.PERMANENT
            ).publish()
        }

        /**
         * Chooses the detail text placed in the ${ERROR_DETAIL} slot of the failure notification.
         */
        private fun errorDetail(isIoException: Boolean) =
            if (isIoException) {
                localization.lookup("add_to_label_failed_notification_detail_network_error")
            } else {
                localization.lookup("add_to_label_failed_notification_detail_generic_error")
            }
    }

    companion object RenameScheduler {
        /**
         * Enqueue a rename action.
         *
         * @param context the application context
         * @param label the label to rename
         * @param refreshablePluginId the id of the refreshable the label was updated in
         */
        @JvmStatic
        fun enqueue(
            context: Context,
            label: Label,
            refreshablePluginId: Int,
        ) {
            AppLogger.debug(
                "LabelRenameWorker",
                ValueSupplier { "Scheduling work" }
            )
            // The CONNECTED constraint defers execution until a network exists; each call enqueues
            // an independent request.
            WorkManager
                .getInstance(context)
                .enqueue(
                    OneTimeWorkRequest
                        .Builder(LabelRenameWorker::class.java)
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

    /**
     * Lazy, so inputData is decoded only when doWork first reads the label.
     */
    private val label: Label by lazy {
        inputData.getLabel()
    }

    private val refreshablePlugin: SourceContext by lazy {
        // A missing id defaults to -1 and is passed to getSourceById as is.
        val refreshablePluginId = inputData.getInt(
            "EXTRA_REFRESHABLE_ID",
            -1
        )
        controller.contentStore.getSourceById(refreshablePluginId)
    }
}
