/*
 * Polls a remote content validation for one stored item, and falls back to a scheduler when the
 * validation does not finish in time. handle acts only on items whose upload status is marked
 * failed. For those, it blocks the caller in runBlocking while a launched job repeatedly announces
 * the item as validating on the event bus, waits, and asks validateItem, with the item's GUID,
 * whether it is still validating. When the loop ends by timeout or cancel, the source id is handed
 * to the scheduler; any exception is logged and swallowed.
 */
package com.gallavio.transfer.upload

import app.db.SourceContext
import com.gallavio.client.controller.ContentValidation
import com.gallavio.client.controller.ItemInfo
import com.gallavio.client.controller.ProgressListener
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.source.StorageRecord
import com.gallavio.functional.ValueSupplier
import com.gallavio.platform.PlatformLocator
import com.gallavio.transfer.TransferEventBus
import com.gallavio.util.AppLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SingleContentValidation(
    private val contentValidation: ContentValidation,
    private val uploadsMonitor: TransferEventBus<ItemInfo>,
    private val contentValidationScheduler: ProgressListener,
    private val initialDelay: Long,
    private val retryInterval: Long
) : ContentValidator {

    /**
     * Holds the job of the latest handle call, so that cancel can stop its polling while handle is
     * blocked.
     */
    private var job: Job? = null

    /**
     * The defaults are 5000 ms before each poll and 60000 ms for the whole loop, so there are at
     * most 12 polls per handle call.
     */
    constructor(contentValidation: ContentValidation) : this(
        contentValidation,
        TransferEventBus.getBus(),
        PlatformLocator.createContentValidationScheduler(),
        5000, 60000
    )

    override fun cancel() {
        job?.cancel()
    }

    override fun handle(item: StorageRecord, refreshablePlugin: SourceContext) {
        try {
            if (isItemValidating(item)) {
                AppLogger.info(TAG, object : ValueSupplier<String> {
                    override fun get(): String {
                        return "Handling content validation for item " + itemId(item) + " from " + refreshablePlugin.getName()
                    }
                })
                // Read after runBlocking returns, which waits for the launched job, so it holds
                // the answer of the last poll.
                var validating = true
                runBlocking {
                    job = launch {
                        // The timeout bounds the whole loop, not each poll; it ends the job by
                        // cancellation, which runBlocking does not rethrow.
                        withTimeout(retryInterval) {
                            // Poll the validation status until it is done, the scope is cancelled or the timeout expires
                            while (validating && isActive) {
                                notifyUploads(item, refreshablePlugin)
                                delay(initialDelay)
                                AppLogger.info(TAG, UpdatingStatusMessage)
                                // A true result keeps the loop going; an exception here fails
                                // runBlocking and is caught below.
                                validating = contentValidation.validateItem(parseItemGuid(item))
                            }
                        }
                    }
                }

                if (validating) {
                    // isCancelled is true after cancel() and also after the timeout.
                    if (job?.isCancelled == true) {
                        AppLogger.info(TAG, CancelledMessage)
                    }

                    AppLogger.info(TAG, DelayedValidationMessage)
                    contentValidationScheduler.onResult(refreshablePlugin.getId())
                } else {
                    AppLogger.info(TAG, ValidationDoneMessage)
                }
            }
        } catch (e: Throwable) {
            AppLogger.error(TAG, ValidationFailedMessage, e)
        }
    }

    companion object {
        private const val TAG = "SingleContentValidation"
    }

    private object UpdatingStatusMessage : ValueSupplier<String> {
        override fun get(): String {
            return "Updating content validation status"
        }
    }

    private object CancelledMessage : ValueSupplier<String> {
        override fun get(): String {
            return "Content validation cancelled"
        }
    }

    private object ValidationFailedMessage : ValueSupplier<String> {
        override fun get(): String {
            return "Failed to handle content validation"
        }
    }

    private object DelayedValidationMessage : ValueSupplier<String> {
        override fun get(): String {
            return "Item is still validating. Triggering delayed content validation"
        }
    }

    private object ValidationDoneMessage : ValueSupplier<String> {
        override fun get(): String {
            return "Content validation done"
        }
    }

    private fun isItemValidating(item: StorageRecord): Boolean {
        return MediaMetadataUtils.isUploadStatusFailed(item)
    }

    private fun notifyUploads(item: StorageRecord, refreshablePlugin: SourceContext) {
        val itemInfo: ItemInfo = ItemInfo.of(itemId(item), refreshablePlugin)
        uploadsMonitor.notifyValidating(itemInfo)
    }

    private fun itemId(item: StorageRecord): Long {
        return item.getItemId() as Long
    }

    private fun parseItemGuid(item: StorageRecord): Long {
        val guid: String = MediaMetadataUtils.getGuid(item)
        // A non-numeric GUID throws NumberFormatException, which the catch in handle logs.
        return guid.toLong()
    }
}
