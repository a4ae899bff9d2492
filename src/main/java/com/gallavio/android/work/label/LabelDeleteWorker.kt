/*
 * Deletes a label on the server in a background job and then removes it from the local tables.
 * enqueue stores the label in the work input and asks WorkManager to run the job only while a
 * network connection is available. doWork reads the label back and hands it, both label tables,
 * the attempt count, the request handler and the analytics monitor to DeleteLogic, which does all
 * the work. DeleteLogic.run logs an analytics event, sends the delete request and turns the
 * outcome into a WorkManager result. Once that result is final, it removes the label locally and
 * publishes a notification only on success.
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
import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.analytics.monitor.AnalyticsExtras
import com.gallavio.analytics.monitor.Monitor
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.source.Label
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.storage.RecordFilter
import com.gallavio.client.storage.Table
import com.gallavio.functional.ValueSupplier
import com.gallavio.org.json.me.JSONException
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.AppLogger
import java.io.IOException
import java.util.Vector

class LabelDeleteWorker(context: Context, workerParams: WorkerParameters) :
    BasicNetworkWorker(context, workerParams) {

    companion object {

        @JvmStatic
        fun enqueue(context: Context, label: Label) {
            AppLogger.debug(TAG) { "Scheduling work" }
            WorkManager.getInstance(context)
                .enqueue(
                    OneTimeWorkRequestBuilder<LabelDeleteWorker>()
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        )
                        .setInputData(
                            Data.Builder()
                                .apply { putLabel(label) }
                                .build()
                        )
                        .build()
                )
        }

        private const val TAG = "LabelDeleteWorker"
    }

    /**
     * Read lazily from the input data on first use, which is when doWork builds DeleteLogic.
     */
    private val label by lazy { inputData.getLabel() }

    override fun doWork(): Result {
        // runAttemptCount is WorkManager's count of earlier attempts for this request, starting at
        // 0, and DeleteLogic uses it to decide whether another retry is still allowed.
        return DeleteLogic(
            label, controller.labels.labelsTable, controller.labels.itemLabelsTable,
            runAttemptCount, sapiHandler, AnalyticsRegistry.monitor
        ).run()
    }

    /**
     * Takes every collaborator as a constructor argument, so the logic can run without a worker;
     * labelsMembership holds the item-to-label rows that point at a label through label_id.
     */
    class DeleteLogic(
        private val label: Label,
        private val labelsTable: Table,
        private val labelsMembership: Table,
        private val retryCount: Int,
        private val sapiHandler: SapiHandler,
        private val analytics: Monitor
    ) {

        fun run(): Result {
            // trackAnalytics runs inside the try, so if it throws, the request is never sent and
            // the run ends as a failure, or as a retry for an IOException. Only IOException counts
            // as transient; JSON errors and any other exception fail at once.
            var result = try {
                trackAnalytics()
                sendDeleteRequest()
            } catch (e: Exception) {
                if (e is IOException) {
                    Result.retry()
                } else {
                    Result.failure()
                }
            }
            // Retries are allowed up to 5 attempts, after that the outcome is final
            if (!(result == Result.retry() && retryCount < 5)) {
                if (result == Result.retry()) {
                    // Remove the label locally in case the request fails for all the retries
                    result = Result.failure()
                }
                // Runs for every final outcome, success or failure alike, so after the last run
                // the label is gone from the device whatever the server answered.
                removeLocally()
                notifyOutcome(result)
            }
            return result
        }

        @Throws(JSONException::class, IOException::class)
        private fun sendDeleteRequest(): Result {
            val params = Vector<String>()
            // The server identifies labels by GUID, so the local id is first translated through
            // labelsTable, which still holds the row because removeLocally only runs after this
            // request.
            val labelGuid = MediaMetadataUtils.getGuidById(label.id, labelsTable)
            params.add("labelid=$labelGuid")

            val response = sapiHandler.query(
                "label", "delete", params,
                null,
                null, "POST"
            )
            // Only a response containing an "error" key counts as failure; a null response is
            // treated as success.
            return if ((response != null) && response.has("error")) {
                Result.failure()
            } else {
                // For successful label removal, return success
                Result.success()
            }
        }

        private fun removeLocally() {
            try {
                // Memberships are removed before the label row. Each table has its own try, so a
                // failure on the first still lets the label row be deleted, and errors are only
                // logged without changing the result.
                labelsMembership.open()
                labelsMembership.deleteByFilter(
                    RecordFilter().apply {
                        addClause(
                            labelsMembership.getColumnIndex("label_id"), false, 0,
                            label.id
                        )
                    }
                )
            } catch (e: Exception) {
                AppLogger.error(TAG, DeleteMembershipFailedMessage, e)
            }
            try {
                labelsTable.open()
                labelsTable.delete(label.id)
            } catch (e: Exception) {
                AppLogger.error(TAG, DeleteLabelFailedMessage, e)
            }
        }

        /**
         * Supplies the text logged when deleting the membership rows throws.
         */
        private object DeleteMembershipFailedMessage : ValueSupplier<String> {
            override fun get(): String {
                return "Failed to remove labels membership"
            }
        }

        private object DeleteLabelFailedMessage : ValueSupplier<String> {
            override fun get(): String {
                return "Failed to remove label"
            }
        }

        private fun trackAnalytics() {
            val extras = AnalyticsExtras()
            extras.setValue(ExtraKey.ACTION, ExtraValue.LABELS_REMOVE)
            // Label types other than gallery, docs and music log no event, but the delete still
            // proceeds.
            when (label.labelType) {
                "gallery" -> {
                    analytics.logEventWithExtras(
                        Event.MEDIA_ALBUM,
                        extras
                    )
                }
                "docs" -> {
                    analytics.logEventWithExtras(
                        Event.FILES_SET,
                        extras
                    )
                }
                "music" -> {
                    analytics.logEventWithExtras(
                        Event.MUSIC_PLAYLIST,
                        extras
                    )
                }
            }
        }

        private fun notifyOutcome(result: Result) {
            // A final failure ends without any notification.
            if (Result.success() == result) {
                SuccessNotification.publish()
            }
        }
    }

}
