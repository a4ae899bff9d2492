/*
 * Imports family items into the user's own account in the background, with one server request per
 * item, then reports the outcome with a notification. Scheduler.enqueue packs the item ids into
 * WorkManager input data under a network constraint, and doWork reads them back lazily and hands
 * them, with services taken from the controller, to Importer. Importer.run drives importItems,
 * which calls importItem for each id and logs one analytics event per distinct item description
 * among the successes. Whatever happens, run's finally block publishes one notification, and only
 * a batch with no errors triggers a refresh of the matching sources.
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
import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.analytics.monitor.AnalyticsExtras
import com.gallavio.analytics.monitor.Monitor
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.SelectionListener
import com.gallavio.client.customization.Customization
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.source.family.FamilyItemsMetadata
import com.gallavio.client.source.family.FamilyPlugin
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.storage.Table
import com.gallavio.functional.ValueSupplier
import com.gallavio.org.json.me.JSONException
import com.gallavio.platform.PlatformLocator
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtils
import app.db.SourceRegistry
import app.media.MediaTypePluginRegistry
import app.messages.MessageResolver
import java.io.IOException
import java.util.Vector

class ImportToMyAccountWorker(context: Context, workerParams: WorkerParameters) : BasicNetworkWorker(context, workerParams) {

    /**
     * Filled on first use from the long array written by enqueue. A missing key leaves it empty,
     * so the import has nothing to do, counts as a success and still publishes the success
     * notification.
     */
    private val itemsIds: Vector<Long> by lazy {
        val array = Vector<Long>()
        inputData.getLongArray("EXTRA_ITEMS_IDS")?.let {
            array.addAll(it.toList())
        }
        array
    }

    private val family: FamilyPlugin by lazy {
        controller.contentStore.family
    }

    override fun doWork(): Result {
        val importer = Importer(
            itemsIds, sapiHandler, family.table, controller.coreServices, controller.customization,
            controller.configuration, controller.contentStore, PlatformLocator.createRefreshScheduler(),
            AnalyticsRegistry.monitor
        )
        return importer.run()
    }

    /**
     * Thrown by importItem to abort the whole batch; run turns it into the quota wording of the
     * error notification.
     */
    private class ServerFullException : Exception()

    class Importer(
        private val itemsIds: Vector<Long>,
        private val sapiHandler: SapiHandler,
        private val metadataTable: Table,
        private val localization: MessageResolver,
        private val customization: Customization,
        private val configuration: Configuration,
        private val refreshablePluginManager: SourceRegistry,
        private val refreshScheduler: SelectionListener,
        private val analytics: Monitor
    ) {

        /**
         * The first exception from importItem ends the loop, so later ids are never tried.
         * Otherwise it counts per-item failures. Each successful item's description is added once,
         * so two items of one media type and one of another, with different descriptions, log two
         * events, not three.
         */
        @Throws(ServerFullException::class, JSONException::class, IOException::class)
        private fun importItems() : Int {
            val targetProcessed = mutableListOf<String>()
            var numberOfErrors = 0
            for (itemId in itemsIds) {
                val itemResult = importItem(itemId)
                if (Result.success() != itemResult) {
                    numberOfErrors++
                } else {
                    val item = getItemName(itemId, metadataTable)
                    if (item != null && !targetProcessed.contains(item)) {
                        targetProcessed.add(item)
                    }
                }
            }
            for (item in targetProcessed) {
                val extras = AnalyticsExtras()
                extras.setString(ExtraKey.ITEM, item)
                extras.setValue(ExtraKey.ACTION, ExtraValue.FAMILY_IMPORT)
                analytics.logEventWithExtras(Event.FAMILYHUB, extras)
            }
            return numberOfErrors
        }

        private fun scheduleRefresh() {
            val refreshablePluginsIds = getRefreshablePluginIds(itemsIds, metadataTable)
            // Passes the ids of the sources whose origins include a media type of the imported
            // items.
            refreshScheduler.onItemsToggled(true, refreshablePluginsIds)
        }

        /**
         * An exception from importItems marks every item as failed, including any already
         * imported, so the notification reports the full count. The finally block runs after the
         * return value is chosen, on every path, so each run shows exactly one notification.
         */
        fun run(): Result {
            var lastException: Exception? = null
            var numberOfErrors = 0
            try {
                numberOfErrors = importItems()
                return if (numberOfErrors == 0) {
                    Result.success()
                } else {
                    Result.failure()
                }
            } catch (e: Exception) {
                lastException = e
                numberOfErrors = itemsIds.size
                return Result.failure()
            } finally {
                // Only the exception that aborted the batch sets these flags. Items rejected with
                // other error codes leave both false, which gives the generic message.
                val isNetworkError = lastException is IOException
                val isQuotaError = lastException is ServerFullException
                showResult(isNetworkError, isQuotaError, numberOfErrors)
                // A partial success skips the refresh: for three items with one failure, run
                // returns failure and no source is refreshed.
                if (numberOfErrors == 0) {
                    scheduleRefresh()
                }
            }
        }

        /**
         * Sends one POST per item, identified by its guid. A response carrying an error object
         * fails just this item unless its code marks a full account; a null response counts as
         * success.
         */
        @Throws(ServerFullException::class, JSONException::class, IOException::class)
        private fun importItem(id: Long): Result {
            val params = Vector<String>()
            params.add("id=" + MediaMetadataUtils.getGuidById(id, metadataTable))

            val jsonResponse = sapiHandler.query("media", "import", params, null, null, "POST")
            if (jsonResponse != null && jsonResponse.has("error")) {
                val error = jsonResponse.getJSONObject("error")
                val code = error.optString("code")
                if (code != null) {
                    // The server reports a full account with this code
                    if (code == "MED-1007") {
                        throw ServerFullException()
                    }
                }
                return Result.failure()
            } else {
                return Result.success()
            }
        }

        private fun showResult(networkErrorOccurred: Boolean, serverFullError: Boolean, numberOfErrors: Int) {
            if (numberOfErrors > 0) {
                showErrorNotification(networkErrorOccurred, serverFullError, numberOfErrors)
            } else {
                SuccessNotification.publish()
            }
        }

        /**
         * Returns null when no plugin handles the item's media type, and such items are left out
         * of analytics.
         */
        private fun getItemName(id: Long, table: Table): String? {
            val mediaType = FamilyItemsMetadata.getMediaType(id, table)
            val plugin = MediaTypePluginRegistry.findPlugin(mediaType)
            return plugin?.description
        }

        /**
         * The message variant is chosen by the failure count, then its literal ${ERROR_DETAIL}
         * placeholder is replaced by the cause text. The notification is permanent.
         */
        private fun showErrorNotification(networkErrorOccurred: Boolean, serverFullError: Boolean, numberOfErrors: Int) {
            var details: String = localization.getMessageForVariant("family_wall_importing_failed_notification_details", numberOfErrors)
            details = StringUtils.replaceAllOccurrences(details, "\${ERROR_DETAIL}", getErrorMessage(networkErrorOccurred, serverFullError))
            val notification = ErrorNotification.create(localization.lookup("notification_action_family_wall_importing"), details, ErrorNotification.PersistenceType.PERMANENT)
            notification.publish()
        }

        /**
         * A network error takes precedence over a full account. The quota text mentions
         * subscriptions only when both the configuration and the customization allow them.
         */
        private fun getErrorMessage(networkErrorOccurred: Boolean, serverFullError: Boolean): String {
            return if (networkErrorOccurred) {
                localization.lookup("status_network_error")
            } else if (serverFullError) {
                if (configuration.isSubscriptionsEnabled && customization.isSubscriptionAvailable) {
                    localization.lookup("status_quota_exceeded_subscriptions_enabled")
                } else {
                    localization.lookup("status_quota_exceeded_trash_feature")
                }
            } else {
                localization.lookup("status_generic_error")
            }
        }

        /**
         * Collects each distinct media type of the items, then walks the sources in
         * getSortedSources order. A source's id is added once, as soon as one of its origins
         * matches, so the result keeps that order and has no duplicates.
         */
        private fun getRefreshablePluginIds(ids: Vector<Long>, table: Table): ArrayList<Int> {
            val mimeTypes = Vector<String>()
            for (id in ids) {
                val mimeType = FamilyItemsMetadata.getMediaType(id, table)
                if (!mimeTypes.contains(mimeType)) {
                    mimeTypes.add(mimeType)
                }
            }
            val refreshablePlugins = refreshablePluginManager.getSortedSources()
            val refreshablePluginsIds = ArrayList<Int>()
            while (refreshablePlugins.hasMoreElements()) {
                val refreshablePlugin = refreshablePlugins.nextElement()
                for (mimeType in mimeTypes) {
                    if (refreshablePlugin.getOrigins().contains(mimeType) && !refreshablePluginsIds.contains(refreshablePlugin.getId())) {
                        refreshablePluginsIds.add(refreshablePlugin.getId())
                        break
                    }
                }
            }
            return refreshablePluginsIds
        }
    }

    /**
     * The only writer of the input read by itemsIds, so the key must match. The CONNECTED
     * constraint keeps the work from starting without a network.
     */
    companion object Scheduler {
        @JvmStatic
        fun enqueue(context: Context, itemsIds: List<Long>) {
            AppLogger.debug("ImportToMyAccountWorker", ValueSupplier { "Scheduling work" })
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val data = Data.Builder()
                .putLongArray("EXTRA_ITEMS_IDS", itemsIds.toLongArray())
                .build()
            val workRequest = OneTimeWorkRequest.Builder(ImportToMyAccountWorker::class.java)
                .setConstraints(constraints)
                .setInputData(data)
                .build()
            WorkManager.getInstance(context).enqueue(workRequest)
        }
    }
}
