/*
 * Removes media items from the family wall in a background WorkManager job that needs a network
 * connection. enqueue packs the item ids into the input data as a long array, and doWork rebuilds
 * them into a Vector and hands them to UnshareJob together with the SAPI handler, the family
 * plugin's metadata table, localization and a refresh scheduler. UnshareJob maps the ids to guids
 * and sends one unshare request. If the server accepts it, the job deletes the local rows, posts
 * bus messages and asks for a refresh. Failures become a retry or a failure result, and a
 * notification is shown only once no further retry is allowed.
 */
package com.gallavio.android.work.family

import android.content.Context
import androidx.work.Constraints
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.controller.SelectionListener
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.source.MetadataBusMessage
import com.gallavio.client.source.family.FamilyPlugin
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.storage.Table
import com.gallavio.org.json.me.JSONArray
import com.gallavio.org.json.me.JSONObject
import com.gallavio.platform.PlatformLocator
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtils
import com.gallavio.util.bus.EventBus
import app.messages.MessageResolver
import java.io.IOException
import java.util.Vector

open class RemoveFromFamilyWorker(context: Context, workerParams: WorkerParameters) :
    BasicNetworkWorker(context, workerParams) {
    companion object {
        private const val TAG = "RemoveFromFamilyWorker"
        private const val EXTRA_ITEMS_IDS = "EXTRA_ITEMS_IDS"

        /**
         * Each call enqueues a new, independent one-time request with no unique name, so calling
         * it twice with the same ids runs the removal twice.
         */
        @JvmStatic
        fun enqueue(context: Context, itemsIds: List<Long>) {
            AppLogger.debug(TAG) { "Scheduling work" }

            val workManager = WorkManager.getInstance(context)

            val networkSafeWork =
                OneTimeWorkRequestBuilder<RemoveFromFamilyWorker>()
                    .apply {
                        // The CONNECTED constraint holds the request until some network is
                        // available, so an attempt does not start while offline.
                        setConstraints(
                            Constraints.Builder()
                                .apply { setRequiredNetworkType(NetworkType.CONNECTED) }
                                .build()
                        )
                    }
                    .setInputData(
                        workDataOf(EXTRA_ITEMS_IDS to itemsIds.toLongArray())
                    )
                    .build()

            workManager.enqueue(networkSafeWork)
        }
    }

    /**
     * A fresh UnshareJob is built for every attempt, and runAttemptCount is passed in so the job
     * itself decides when to stop retrying.
     */
    override fun doWork(): Result {
        return UnshareJob(
            itemsIds,
            runAttemptCount,
            sapiHandler,
            family.table,
            family,
            controller.localization,
            PlatformLocator.createRefreshScheduler()
        ).execute()
    }

    /**
     * If the input holds no id array, this is an empty Vector, and the job still sends a request
     * with an empty fdoids array.
     */
    private val itemsIds: Vector<Long> by lazy {
        val result = Vector<Long>()
        inputData.getLongArray(EXTRA_ITEMS_IDS)?.let {
            result.addAll(it.toList())
        }
        result
    }

    /**
     * The family plugin is looked up from the controller on first use, which happens inside
     * doWork.
     */
    private val family by lazy { controller.refreshablePluginManager.family }

    /**
     * All collaborators arrive through the constructor, so execute depends on WorkManager only for
     * its Result type and can be driven directly.
     */
    class UnshareJob(
        private val itemsIds: Vector<Long>,
        private val attemptCount: Int,
        private val sapiHandler: SapiHandler,
        private val metadataTable: Table,
        private val familyPlugin: FamilyPlugin,
        private val localization: MessageResolver,
        private val refreshScheduler: SelectionListener
    ) {
        fun execute(): Result {
            var isNetworkException = false

            // Only an IOException sets isNetworkException; other exceptions and a response
            // carrying an "error" key both end as failure with the generic error text.
            var result = try {
                unshareItems()
            } catch (e: Exception) {
                when (e) {
                    is IOException -> Result.retry().also { isNetworkException = true }

                    else -> Result.failure()
                }
            }

            // Only network errors are retried, and only for the first 5 attempts
            val canRetry = Result.retry() == result && attemptCount < 5

            // Example: with attemptCount 2 and an IOException, retry is returned silently; with
            // attemptCount 5 the retry becomes failure and the network error notification is
            // shown; on success the success notification is published.
            if (!canRetry) {
                if (Result.retry() == result) {
                    result = Result.failure()
                }
                notifyResult(result, isNetworkException)
            }

            return result
        }

        /**
         * The request body has the shape {"data":{"fdoids":[...]}}, built from the inside out.
         */
        private fun unshareItems(): Result {
            val unshareParams = JSONObject()

            val dataObject = JSONObject()

            val fdoidsArray = JSONArray()
            // The local ids are resolved to guids through the metadata table, and only the guids
            // are sent to the server.
            for (fdoid in MediaMetadataUtils.getGuidsByIds(
                itemsIds,
                metadataTable
            )
            ) {
                fdoidsArray.append(fdoid)
            }

            dataObject.put("fdoids", fdoidsArray)

            unshareParams.put("data", dataObject)

            val response =
                sapiHandler.query(
                    "family/media", "unshare",
                    null, null, unshareParams, "POST"
                )

            // Only an "error" key counts as failure; a null response falls into the else branch
            // and is treated as success.
            return if (response?.has("error") == true) {
                Result.failure()
            } else {
                // Local rows are removed only after the server has accepted the unshare, so a
                // failed request leaves local data untouched.
                postRemovalMessages()

                requestRefresh()

                Result.success()
            }
        }

        /**
         * For each id, the row is deleted first and then a bus message naming the table, the
         * family plugin and the id is posted, so listeners can drop the item.
         */
        private fun postRemovalMessages() {
            for (itemId in itemsIds) {
                MediaMetadataUtils.removeItem(itemId, metadataTable)

                EventBus.getInstance().post(
                    MetadataBusMessage(
                        metadataTable,
                        familyPlugin,
                        2,
                        null,
                        itemId
                    )
                )
            }
        }

        /**
         * Asks the refresh scheduler to start a refresh after a successful removal.
         */
        private fun requestRefresh() {
            refreshScheduler.onItemToggled(
                true,
                1024
            )
        }

        /**
         * Called only once no retry is left, so every result except failure counts as success
         * here.
         */
        private fun notifyResult(result: Result, isNetworkException: Boolean) {
            if (Result.failure() == result) {
                showErrorNotification(isNetworkException)
            } else {
                SuccessNotification.publish()
            }
        }

        /**
         * The message variant is chosen by the number of items, and its literal ${ERROR_DETAIL}
         * placeholder is replaced with the network or generic error text.
         */
        private fun showErrorNotification(isNetworkException: Boolean) {
            val message =
                localization.getMessageForVariant(
                    "family_wall_removing_failed_notification_details",
                    itemsIds.size
                )
                    .let {
                        StringUtils.replaceAllOccurrences(
                            it,
                            "\${ERROR_DETAIL}",
                            errorMessage(isNetworkException)
                        )
                    }

            // The error notification is created with PERMANENT persistence.
            ErrorNotification.create(
                localization.lookup("notification_action_family_wall_removing"),
                message,
                ErrorNotification.PersistenceType.PERMANENT
            ).publish()
        }

        private fun errorMessage(isNetworkException: Boolean): String {
            return if (isNetworkException) {
                localization.lookup("status_network_error")
            } else {
                localization.lookup("status_generic_error")
            }
        }
    }
}
