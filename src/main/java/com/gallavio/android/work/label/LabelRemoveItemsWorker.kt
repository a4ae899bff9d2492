/*
 * Removes a set of items from a label on the server in a background job, then mirrors the removal
 * in the local membership table and tells the user the outcome. enqueue packs the item GUIDs, the
 * label and a refreshable id into the work input and requires a network connection. The worker's
 * lazy properties unpack these values, and doWork passes them, with the attempt count, a SAPI
 * manager and the localization resolver, to LabelRemoveItemsWorkerLogic. Its run sends the request
 * and chooses between a retry and a final result. A final result publishes either a success
 * notification or a permanent error notification whose text depends on whether the failure came
 * from the network.
 */
package com.gallavio.android.work.label

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.messages.MessageResolver
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.source.Label
import com.gallavio.client.source.Labels
import com.gallavio.client.storage.RecordFilter
import com.gallavio.functional.ValueSupplier
import com.gallavio.sapisync.sapi.LabelSapiManager
import com.gallavio.sapisync.sapi.SapiService
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtils
import java.io.IOException
import java.util.Vector

class LabelRemoveItemsWorker(context: Context, workerParams: WorkerParameters) :
    BasicNetworkWorker(context, workerParams) {

    companion object {

        @JvmStatic
        fun enqueue(context: Context, itemsGuids: List<String?>,
                    label: Label, refreshableId: Int) {
            AppLogger.debug(TAG) { "Scheduling work" }
            WorkManager.getInstance(context)
                .enqueue(
                    OneTimeWorkRequestBuilder<LabelRemoveItemsWorker>()
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        )
                        .setInputData(
                            Data.Builder()
                                .apply {
                                    putStringArray(EXTRA_ITEMS_GUIDS, itemsGuids.toTypedArray())
                                    putLabel(label)
                                    putInt(EXTRA_REFRESHABLE_ID, refreshableId)
                                }
                                .build()
                        ).build()
                )
        }

        private const val TAG = "LabelRemoveItemsWorker"

        private const val EXTRA_ITEMS_GUIDS = "EXTRA_ITEMS_GUIDS"

        private const val EXTRA_REFRESHABLE_ID = "EXTRA_REFRESHABLE_ID"
    }

    private val label by lazy { inputData.getLabel() }

    /**
     * A missing array yields an empty Vector, and the request is then still sent with no items.
     */
    private val itemsGuids by lazy {
        Vector<String>().apply {
            inputData.getStringArray(EXTRA_ITEMS_GUIDS)?.let {
                addAll(it)
            }
        }
    }

    private val refreshablePlugin by lazy {
        // Falls back to -1 when the input carries no refreshable id.
        val refreshableId = inputData.getInt(EXTRA_REFRESHABLE_ID, -1)
        controller.contentStore.getRefreshablePlugin(refreshableId)
    }

    override fun doWork(): Result {
        // The plugin's accountKey becomes refreshableTag, which is passed with every localized
        // message lookup for the error notification.
        return LabelRemoveItemsWorkerLogic(
            label, itemsGuids, controller.labels, runAttemptCount,
            LabelSapiManager.create(), refreshablePlugin.accountKey, controller.localization
        ).run()
    }

    class LabelRemoveItemsWorkerLogic(
        private val label: Label,
        private val itemsGuids: Vector<String>,
        private val labels: Labels,
        private val retryCount: Int,
        private val labelSapiManager: SapiService,
        private val refreshableTag: String,
        private val localization: MessageResolver
    ) {

        private val labelsMemberShipTable by lazy { labels.itemLabelsTable }

        fun run(): Result {
            // Set only when the request threw an IOException. A failure that outlasts all retries
            // is then reported as a network error, while an error response or any other exception
            // is reported as generic.
            var requiresNetwork = false
            var result = try {
                // Remove items from the collection using the SAPI Sync
                sendRemoveRequest()
            } catch (e: Exception) {
                if (e is IOException) {
                    requiresNetwork = true
                    Result.retry()
                } else {
                    Result.failure()
                }
            }
            // Retries are allowed up to 5 attempts, after that the outcome is final
            if (!(result == Result.retry() && retryCount < 5)) {
                if (result == Result.retry()) {
                    result = Result.failure()
                }
                notifyResult(result, requiresNetwork)
            }
            return result
        }

        @Throws(Exception::class)
        private fun sendRemoveRequest(): Result {
            // ArrayList(itemsGuids) copies the Vector into the list type the manager accepts. A
            // response with an "error" key fails, and a null response counts as success.
            val response = labelSapiManager.removeItemsFromLabel(label.guid, ArrayList(itemsGuids))
            return if ((response != null) && response.has("error")) {
                // an error occurred, signal it
                Result.failure()
            } else {
                // Success if finished without errors
                removeLocally(itemsGuids)
                // Local memberships are deleted only after the server accepts the request, then
                // updateLabelCount is called for the label. An exception from updateLabelCount is
                // not caught here, so run reports failure, or retry for an IOException, even
                // though the server already applied the removal.
                removeFromLabels()
                Result.success()
            }
        }

        private fun removeLocally(guids: Vector<String>) {
            // One try wraps the whole loop, so an exception on one GUID skips the remaining ones.
            // The error is only logged and the run still reports success.
            try {
                labelsMemberShipTable.open()
                for (guid in guids) {
                    // Blank GUIDs are skipped: for ["a", "", "b"] only two filtered deletes run,
                    // each with one clause on item_guid and one on label_id.
                    if (StringUtils.isNotBlank(guid)) {
                        labelsMemberShipTable.deleteByFilter(
                            RecordFilter().apply {
                                addClause(
                                    labelsMemberShipTable.getColumnIndex("item_guid"), true, 0,
                                    guid
                                )
                                addClause(
                                    labelsMemberShipTable.getColumnIndex("label_id"), true, 0,
                                    label.id
                                )
                            }
                        )
                    }
                }
            } catch (e: Exception) {
                AppLogger.error(TAG, RemoveMembershipFailedMessage, e)
            }
        }

        private fun removeFromLabels() {
            labels.updateLabelCount(label.id)
        }

        private object RemoveMembershipFailedMessage : ValueSupplier<String> {
            override fun get(): String {
                return "Failed to remove labels membership"
            }
        }

        private fun notifyResult(result: Result, requiresNetwork: Boolean) {
            // run calls this only with a final result, so a retry never reaches here.
            if (Result.failure() == result) {
                showErrorNotification(requiresNetwork)
            } else {
                SuccessNotification.publish()
            }
        }

        private fun showErrorNotification(requiresNetwork: Boolean) {
            // The template is expected to contain the ${ERROR_DETAIL} placeholder, which is filled
            // with the network or generic error text chosen below.
            val template = localization.getFallbackMessage(
                "remove_from_label_failed_notification_details", refreshableTag
            )
            val errorCause = getErrorDetail(requiresNetwork)
            val detailMessage = StringUtils.replaceAllOccurrences(
                template,
                "\${ERROR_DETAIL}",
                errorCause
            )
            val subject = localization.getFallbackMessage("notification_action_remove_from_label", refreshableTag)
            val notification = ErrorNotification.create(
                subject, detailMessage,
                ErrorNotification.PersistenceType.PERMANENT
            )
            notification.publish()
        }

        private fun getErrorDetail(requiresNetwork: Boolean): String {
            // True only when the final attempt threw an IOException.
            return if (requiresNetwork) {
                localization.lookup("add_to_label_failed_notification_detail_network_error")
            } else {
                localization.lookup("add_to_label_failed_notification_detail_generic_error")
            }
        }
    }

}
