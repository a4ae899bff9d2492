/*
 * A WorkManager job that adds media items to a label on the server, first creating the label when
 * it has no guid, then mirrors the outcome in the local label tables and publishes a notification.
 * enqueue writes the item ids, the label and a refreshable plugin id into the request's input Data
 * and requires a connected network. doWork reads those values back lazily and passes them,
 * together with controller services, to LabelAddItemsWorkerLogic, which takes every dependency
 * through its constructor. execute chooses between creating and adding, maps exceptions to failure
 * or retry, caps retries by attempt count, and only then reports the result.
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
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.notification.SuccessNotification
import com.gallavio.client.source.Label
import com.gallavio.client.source.Labels
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.storage.Table
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.org.json.me.JSONArray
import com.gallavio.org.json.me.JSONObject
import com.gallavio.sapisync.SapiErrorResponse
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtils
import app.db.SourceContext
import app.messages.MessageResolver
import java.io.IOException
import java.util.Vector

open class LabelAddItemsWorker(context: Context, workerParams: WorkerParameters) :
    BasicNetworkWorker(context, workerParams) {

    /**
     * Decoded from the same input Data that putLabel fills in enqueue.
     */
    private val label: Label by lazy { inputData.getLabel() }

    /**
     * If the ids key is absent, this is an empty vector, so the request is sent with an empty
     * items array.
     */
    private val itemsIds: Vector<Long> by lazy {
        val itemsIds = Vector<Long>()
        val itemsIdsData = inputData.getLongArray(EXTRA_ITEMS_IDS)
        if (itemsIdsData != null) {
            itemsIds.addAll(itemsIdsData.toList())
        }
        itemsIds
    }

    private val refreshablePlugin: SourceContext by lazy {
        // -1 is only the fallback when enqueue did not store an id.
        val id = inputData.getInt(EXTRA_REFRESHABLE_ID, -1)
        controller.contentStore.getRefreshablePlugin(id)
    }

    /**
     * Resolving refreshablePlugin here also forces the lazy lookup, and its table, account key and
     * path feed the metadata lookups, notification texts and the new label's type.
     */
    override fun doWork(): Result {
        return LabelAddItemsWorkerLogic(
            label,
            itemsIds,
            controller.labels,
            refreshablePlugin.table,
            runAttemptCount,
            sapiHandler,
            refreshablePlugin.accountKey,
            refreshablePlugin.path,
            controller.localization,
            controller.displayManager
        ).execute()
    }

    class LabelAddItemsWorkerLogic(
        private val label: Label,
        private val itemsIds: Vector<Long>,
        private val labels: Labels,
        private val metadataTable: Table,
        private val attemptCount: Int,
        private val sapiHandler: SapiHandler,
        private val refreshableTag: String,
        private val refreshableLabelType: String,
        private val localization: MessageResolver,
        private val displayManager: ScreenNavigator
    ) {
        /**
         * Lazy and read first at the branch in execute, so the value is cached before
         * createNewLabel assigns label.guid; handleResult therefore still picks the new-label
         * notification after a successful save.
         */
        private val isNewLabel: Boolean by lazy { label.guid == null }

        private val labelsTable: Table by lazy {
            labels.labelsTable
        }

        private val labelsMemberShipTable: Table by lazy {
            labels.itemLabelsTable
        }

        /**
         * Only exceptions that escape createNewLabel or addItemsToExistingLabel arrive here;
         * failures inside the local table writes are logged and swallowed by their own helpers.
         */
        fun execute(): Result {
            // Only report network failure in case of IO issues, otherwise just report unsuccessful
            var result: Result
            var networkFailure= false
            try {
                result = if (isNewLabel) {
                    createNewLabel()
                } else {
                    addItemsToExistingLabel()
                }
            } catch (ex: Exception) {
                // This exception comes only from the LAB-1017 server error, and it fails at once
                // with an on-screen message instead of retrying.
                if (ex is LabelNotCollaborativeException) {
                    // Display warning message
                    val message = localization.getMessageForCount(
                        "add_to_label_error_not_collaborative", label.labelType, itemsIds.size
                    )
                    displayManager.showMessage(message)
                    result = Result.failure()
                } else if (ex is IOException) {
                    networkFailure = true
                    // IOException is the only case that asks for a retry and the only one that
                    // marks networkFailure, which later selects the network wording in the
                    // notification.
                    result = Result.retry()
                } else {
                    result = Result.failure()
                }
            }

            // Allow only up to 5 failures and in case of error report a failure
            if (result == Result.retry() && attemptCount < 5) {
                return result
            }

            // Retries are exhausted, so report a failure
            if (result == Result.retry()) {
                result = Result.failure()
            }

            // Based on the result returned, report notifications and such
            handleResult(result, networkFailure)
            return result
        }

        /**
         * Sends {"data":{"name":..., "items":[item guids]}} as a POST to label/save. The local
         * rows are written only after the server answers with a "data" object.
         */
        private fun createNewLabel(): Result {
            AppLogger.info(TAG) { "Adding items to a new label" }

            val rootParams = JSONObject()
            val labelDataParams = JSONObject()
            labelDataParams.put("name", label.name)

            val itemIds = JSONArray()
            // Item ids are turned into guids through the metadata table of the refreshable plugin.
            val guids = MediaMetadataUtils.getGuidsByIdVector(itemsIds, metadataTable)
            for (guid in guids) {
                itemIds.append(guid)
            }

            labelDataParams.put("items", itemIds)
            rootParams.put("data", labelDataParams)

            val resp = sapiHandler.query(
                "label", "save", null, null, rootParams, "POST"
            )

            // If everything went fine, register new ID and cover ID
            if (resp != null && resp.has("data")) {
                val newLabelData = resp.getJSONObject("data")
                val labelGuid = newLabelData.optString("labelid")
                // optLong yields 0 when "coverid" is missing, and 0 is treated as no cover,
                // leaving the label's existing coverId in place.
                val newCoverId = newLabelData.optLong("coverid")
                if (labelGuid != null) {
                    label.guid = labelGuid
                    if (newCoverId != 0L) {
                        label.coverId = newCoverId
                    }
                } else {
                    return Result.failure()
                }

                // Store the label and its memberships only if it is not known locally yet
                if (!labelExistsLocally(label)) {
                    // Order matters: addLocalLabel sets label.id from the inserted row, and the
                    // membership rows and count update both use that id.
                    addLocalLabel()
                    addMembershipsLocally()
                    notifyLabelChanged()
                }
            } else {
                // A null response or one without "data" fails without looking at any error code.
                return Result.failure()
            }

            return Result.success()
        }

        /**
         * Sends {"data":{"labelid":guid, "items":[item guids]}} as a POST to label/add-item. A
         * null response or one without an "error" key counts as success and updates local
         * memberships.
         */
        private fun addItemsToExistingLabel(): Result {
            // Add JSON label/add-item body parameters
            val rootParams = JSONObject()
            val labelDataParams = JSONObject()
            labelDataParams.put("labelid", label.guid)

            val itemIds = JSONArray()
            val guids = MediaMetadataUtils.getGuidsByIdVector(itemsIds, metadataTable)
            for (guid in guids) {
                itemIds.append(guid)
            }

            labelDataParams.put("items", itemIds)
            rootParams.put("data", labelDataParams)

            val result = sapiHandler.query(
                "label", "add-item", null, null, rootParams, "POST"
            )

            return if (result != null && result.has("error")) {
                val error = SapiErrorResponse.fromJson(result)
                // LAB-1017 is thrown instead of returned so that execute can show the
                // not-collaborative message.
                if (error.code == "LAB-1017") {
                    throw LabelNotCollaborativeException() // This is handled in the caller method
                } else if (error.code == "LAB-1008") {
                    AppLogger.info(TAG) {
                        "Ignoring 'Cannot modify label' error, assuming this is a geolocalized label"
                    }
                    finishSuccessfully()
                } else {
                    Result.failure()
                }
            } else {
                finishSuccessfully()
            }
        }

        /**
         * Builds one labels row from the label's fields plus fixed values (set_id -1 and the
         * dirty, synchronized, deleted and suggested flags at 0), with the type taken from the
         * refreshable plugin's path. Exceptions are only logged, so the caller still goes on to
         * add memberships.
         */
        private fun addLocalLabel() {
            AppLogger.debug(TAG) { "Adding new local label" }
            try {
                labelsTable.open()

                val newLabelTuple = labelsTable.createNewRow()
                newLabelTuple.setField(newLabelTuple.getColumnIndex("name"), label.name)
                newLabelTuple.setField(newLabelTuple.getColumnIndex("guid"), label.guid)
                newLabelTuple.setField(newLabelTuple.getColumnIndex("set_id"), -1L)
                newLabelTuple.setField(newLabelTuple.getColumnIndex("cover_id"), label.coverId)
                // A label without origin is stored with the default origin name.
                if (label.origin != null) {
                    newLabelTuple.setField(
                        newLabelTuple.getColumnIndex("origin"),
                        label.origin
                    )
                } else {
                    newLabelTuple.setField(
                        newLabelTuple.getColumnIndex("origin"), Labels.Origin.DEFAULT.toString()
                    )
                }
                newLabelTuple.setField(newLabelTuple.getColumnIndex("dirty"), 0L)
                newLabelTuple.setField(newLabelTuple.getColumnIndex("synchronized"), 0L)
                newLabelTuple.setField(newLabelTuple.getColumnIndex("deleted"), 0L)
                newLabelTuple.setField(newLabelTuple.getColumnIndex("suggested"), 0L)
                newLabelTuple.setField(newLabelTuple.getColumnIndex("type"), refreshableLabelType)

                labelsTable.insert(newLabelTuple)

                // label.id is assigned only after a successful insert; on an earlier exception it
                // keeps its previous value.
                label.id = newLabelTuple.key as Long
            } catch (e: Exception) {
                AppLogger.error(TAG, { "Failed add new label" }, e)
            }
        }

        /**
         * Shared success path of addItemsToExistingLabel: memberships first, then the count
         * refresh, so the count includes the new rows.
         */
        private fun finishSuccessfully(): Result {
            addMembershipsLocally()
            notifyLabelChanged()
            return Result.success()
        }

        private fun notifyLabelChanged() {
            labels.updateLabelCount(label.id)
        }

        /**
         * Collects one insert per item and applies them all in a single applyOperations call.
         * Items whose guid cannot be resolved are skipped with an error log, and any exception is
         * logged without changing the returned Result.
         */
        private fun addMembershipsLocally() {
            AppLogger.info(TAG) { "Adding items to local label: $label" }
            val membershipOperations =
                Vector<Table.TupleOperation>()
            try {
                labelsMemberShipTable.open()

                for (itemId in itemsIds) {
                    val itemGuid = MediaMetadataUtils.getGuidById(itemId, metadataTable)
                    if (itemGuid != null) {
                        addMembership(itemGuid, label.id, labelsMemberShipTable, membershipOperations)
                    } else {
                        AppLogger.error(TAG) {
                            "Cannot add item to label membership table since the guid is null"
                        }
                    }
                }

                labelsMemberShipTable.applyOperations(membershipOperations)
            } catch (e: Exception) {
                AppLogger.error(TAG, { "Failed to update labelsTable membership" }, e)
            }
        }

        /**
         * Creates a membership row keyed by label_id and item_guid and queues it; nothing is
         * written until the caller applies the list.
         */
        private fun addMembership(
            itemGuid: String,
            labelId: Long,
            table: Table,
            operations: Vector<Table.TupleOperation>
        ) {
            AppLogger.debug(TAG) { "Creating new membership operation: $itemGuid,$labelId" }
            val membershipOp = table.createNewRow()
            membershipOp.setField(
                membershipOp.getColumnIndex(
                    "label_id"
                ), labelId
            )
            membershipOp.setField(
                membershipOp.getColumnIndex(
                    "item_guid"
                ), itemGuid
            )
            // Every membership uses operation code 0, built through the table's own
            // TupleOperation.
            operations.add(table.TupleOperation(0, membershipOp))
        }

        /**
         * A blank guid returns false without querying the labels table.
         */
        private fun labelExistsLocally(label: Label): Boolean {
            return StringUtils.isNotBlank(label.guid) && MediaMetadataUtils.findFirstItem(
                "guid",
                label.guid,
                labelsTable
            ) != null
        }

        /**
         * Failures produce a permanent error notification chosen by isNewLabel; every other result
         * publishes the success notification.
         */
        private fun handleResult(result: Result, networkFailure: Boolean) {
            if (Result.failure() == result) {
                if (isNewLabel) {
                    showNewLabelFailedNotification(networkFailure)
                } else {
                    showAddFailedNotification(networkFailure)
                }
            } else {
                SuccessNotification.publish()
            }
        }

        /**
         * Fills ${LABEL_NAME} first and ${ERROR_DETAIL} second in the template looked up for the
         * refreshable's account key.
         */
        private fun showAddFailedNotification(networkFailure: Boolean) {
            var errorDetailTemplate = localization.getFallbackMessage(
                "add_to_label_failed_notification_details", refreshableTag
            )
            errorDetailTemplate = StringUtils.replaceAllOccurrences(
                errorDetailTemplate,
                "\${LABEL_NAME}",
                label.name
            )

            val errorDetail = getErrorDetail(networkFailure)
            val message = StringUtils.replaceAllOccurrences(
                errorDetailTemplate, "\${ERROR_DETAIL}", errorDetail
            )
            val title = localization.getFallbackMessage(
                "notification_action_add_to_label", refreshableTag
            )
            ErrorNotification.create(
                title, message, ErrorNotification.PersistenceType.PERMANENT
            ).publish()
        }

        /**
         * Same as showAddFailedNotification, but the template only has ${ERROR_DETAIL} filled in,
         * not the label name.
         */
        private fun showNewLabelFailedNotification(networkFailure: Boolean) {
            var errorDetailTemplate = localization.getFallbackMessage(
                "new_label_failed_notification_details", refreshableTag
            )

            val errorDetail = getErrorDetail(networkFailure)
            val message = StringUtils.replaceAllOccurrences(
                errorDetailTemplate, "\${ERROR_DETAIL}", errorDetail
            )
            val title = localization.getFallbackMessage(
                "notification_action_new_label", refreshableTag
            )
            ErrorNotification.create(
                title, message, ErrorNotification.PersistenceType.PERMANENT
            ).publish()
        }

        /**
         * Network wording is used only when the final failure came from an IOException whose
         * retries ran out.
         */
        private fun getErrorDetail(networkFailure: Boolean): String {
            return if (networkFailure) {
                localization.lookup("add_to_label_failed_notification_detail_network_error")
            } else {
                localization.lookup("add_to_label_failed_notification_detail_generic_error")
            }
        }

        /**
         * Private, so it is only thrown by addItemsToExistingLabel and caught in execute.
         */
        private class LabelNotCollaborativeException : Exception()
    }

    companion object {
        @JvmStatic
        fun enqueue(context: Context, itemsIds: List<Long>, label: Label, refreshablePlugin: Int) {
            AppLogger.debug(TAG) { "Scheduling work" }

            // Get thread safe instance of work manager
            val workManager = WorkManager.getInstance(context)

            // Prepare new work request
            val builder = OneTimeWorkRequest.Builder(LabelAddItemsWorker::class.java)

            // Only execute work if there is an internet connection available
            val constraintsBuilder = Constraints.Builder()
            // Work waits until a connected network is available, but an IOException can still
            // trigger the retry path above.
            constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED)
            builder.setConstraints(constraintsBuilder.build())

            // Serialize parameters
            val dataBuilder = Data.Builder()
            dataBuilder.putLongArray(
                EXTRA_ITEMS_IDS,
                itemsIds.toLongArray()
            )
            dataBuilder.putLabel(label)
            dataBuilder.putInt(EXTRA_REFRESHABLE_ID, refreshablePlugin)

            builder.setInputData(dataBuilder.build())

            // Enqueue request for execution
            workManager.enqueue(builder.build())
        }

        /**
         * The Data keys below are shared between enqueue and the worker's lazy readers.
         */
        private const val TAG = "LabelAddItemsWorker"
        private const val EXTRA_ITEMS_IDS = "EXTRA_ITEMS_IDS"
        private const val EXTRA_REFRESHABLE_ID = "EXTRA_REFRESHABLE_ID"
    }
}
