/*
 * Imports the picture of the day into the gallery source's table, which is the user's DL. Both
 * importTodaysPicture overloads read the stored picture synchronously and stop if its origin is
 * already omh. They require a connection unless the picture is local, then show a progress toast.
 * After that, either the local file is copied through ImageImporter or an imported Item is fetched
 * and inserted as a new record. When the fetch path fails, the picture is regenerated and an error
 * is shown only if it is still not imported, and each successful import emits on
 * FeatureUsageObserver.
 */
package com.gallavio.picoftheday.importer

import com.gallavio.util.DisposableUtils.LOG_ERROR
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.pictureoftheday.PicOfTheDayManager
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.storage.Table
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.functional.ValueConsumer
import com.gallavio.functional.ValueSupplier
import com.gallavio.media.model.Item
import com.gallavio.picoftheday.FeatureUsageObserver
import com.gallavio.picoftheday.ImageImporter
import com.gallavio.picoftheday.ImportedPicOfTheDaySource
import com.gallavio.picoftheday.PicOfTheDay
import com.gallavio.picoftheday.toPicOfTheDay
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import app.db.SourceContext
import app.db.SourceRegistry
import app.media.MediaTypePluginRegistry
import app.messages.MessageResolver
import io.reactivex.schedulers.Schedulers
import java.io.IOException

internal class PicOfTheDayImportController(
        private val displayManager: ScreenNavigator,
        private val localization: MessageResolver,
        private val refreshablePluginManager: SourceRegistry,
        private val picOfTheDayManager: PicOfTheDayManager,
        private val importGenerator: ImportedPicOfTheDaySource,
        private val imageImporter: ImageImporter) {

    /**
     * Import the current day's picture of the day into the user's DL.
     *
     * If the picture of the day is locally stored on the user's device, add it as a local item.
     * Otherwise, fetch the imported item and save it as a local item.
     */
    fun importTodaysPicture() {
        // blockingGet holds the calling thread until the stored picture is read, and it gives null
        // when none is stored.
        val storedPicOfTheDay = picOfTheDayManager.getStoredPicOfTheDay().blockingGet()
        if (isAlreadyImported(storedPicOfTheDay, true)) {
            AppLogger.info("PicOfTheDayImportController") {"Pic of the day already exists in the DL of the user"}
            return;
        }

        // A missing stored picture counts as not local, so it takes the fetch path and needs a
        // connection.
        val local = storedPicOfTheDay?.isLocal ?: false
        if (!local) {
            if (!displayManager.checkConnectedOrToast()) {
                AppLogger.info("PicOfTheDayImportController") { "No connection: cannot import the pic of the day" }
                return
            }
        }

        showImportInProgress()

        if (local) {
            importPicOfTheDay()
        } else {
            // No callback is passed, and the already-imported toast may be shown if the fetch
            // fails.
            importItem(null, true)
        }
    }

    /**
     * Reads the stored picture again, loads its file, imports it with the picture's date taken,
     * then marks the picture with the omh source, all on the io scheduler; an empty stored picture
     * makes flatMapSingle fail, so it ends in the error toast like any other failure.
     */
    private fun importPicOfTheDay() {
        picOfTheDayManager.getStoredPicOfTheDay().run {
            flatMapSingle { pic ->
                picOfTheDayManager.getPictureFile(pic).run {
                    doOnSuccess { file ->
                        imageImporter.importImageFile(file, pic.dateTaken)
                    }
                    .map { picOfTheDayManager.withOmhSource(pic) }
                }
            }
            .subscribeOn(Schedulers.io())
            .subscribe({ recordFeatureUsage() },
                    { showImportError() })
        }
    }

    /**
     * Reports the gallery record id of the picture to callBackOnImported and never shows the
     * already-imported toast; when the picture is already imported, it looks up the existing id by
     * the provider guid and calls back only if an id is found.
     */
    fun importTodaysPicture(callBackOnImported: ValueConsumer<Long>) {
        val storedPicOfTheDay = picOfTheDayManager.getStoredPicOfTheDay().blockingGet()
        if (isAlreadyImported(storedPicOfTheDay, false)) {
            AppLogger.info("PicOfTheDayImportController") {"Pic of the day already exists in the DL of the user"}
            val id = MediaMetadataUtils.getIdByGuid(storedPicOfTheDay!!.provider.guid.toString(), galleryPlugin.table)
            id?.run {
                callBackOnImported.accept(id)
            }
            return;
        }
        // A null picture is treated like a remote one; unlike the other overload, local and remote
        // pictures both go through importItem here.
        if (storedPicOfTheDay?.isLocal != true) {
            if (!displayManager.checkConnectedOrToast()) {
                AppLogger.info("PicOfTheDayImportController") { "No connection: cannot import the pic of the day" }
                return
            }
        }

        showImportInProgress()
        importItem(callBackOnImported, false)
    }

    /**
     * Looked up again on every access rather than kept.
     */
    private val galleryPlugin: SourceContext
        get() {
            // 2048 is the id of the gallery source
            return refreshablePluginManager.getSyncSourceById(2048)
        }

    @Throws(Table.ConstraintViolationException::class, IOException::class)
    private fun saveItemAsTuple(item: Item): Long {
        val mediaType = item.mediatype.value
        val table = galleryPlugin.table
        with(table.newRecord()) {
            MediaTypePluginRegistry
                   .createMapperForType(mediaType, null, Controller.getInstance().platformHelper)
                   .onItemDownloaded(this, item)
            table.insert(this)
            return this.id as Long
        }
    }

    /**
     * The omh mark is applied before the item is saved; any error, including a failed fetch, goes
     * to observeAndImport with the same showMessage.
     */
    private fun importItem(callBack: ValueConsumer<Long>?, showMessage: Boolean) {
        importGenerator.getImportedItem()
            .doOnSuccess { picOfTheDayManager.withOmhSource(it.toPicOfTheDay()) }
            .subscribeOn(Schedulers.io())
            .subscribe({ finishImport(it, callBack) },
                    { observeAndImport(showMessage) })
    }

    /**
     * Errors from saving are only logged: the callback and the usage event are skipped, and no
     * toast appears.
     */
    private fun finishImport(item: Item, callBack: ValueConsumer<Long>?) {
        try {
            val id = saveItemAsTuple(item)
            callBack?.accept(id)
            AppLogger.info("PicOfTheDayImportController") { "Pic of the day imported" }
            recordFeatureUsage()
        } catch (e: Exception) {
            AppLogger.error("PicOfTheDayImportController",
                    ValueSupplier<String> { "Error handle post import pic of the day" }, e)
        }
    }

    /**
     * When the regenerated picture turns out to be imported, the filter drops it, so no error
     * toast appears; instead, the already-imported toast is shown if showMessage allows it.
     */
    private fun observeAndImport(showMessage: Boolean) {
        AppLogger.info("PicOfTheDayImportController") {"Fail to import pic of the day: does it already exist?"}
        // the error is shown only when the pic of the day is not already imported
        picOfTheDayManager.generatePicOfTheDay()
                .filter {
                    !isAlreadyImported(it, showMessage)
                }
                .subscribe({
                    showImportError()
                }, DisposableUtils.LOG_ERROR)
    }


    /**
     * A picture counts as imported only when its origin is exactly omh, and a null picture gives
     * false. The positive case re-applies withOmhSource as well, so this check changes state
     * beyond the optional toast.
     */
    private fun isAlreadyImported(storedPicOfTheDay: PicOfTheDay?, showMessage: Boolean): Boolean {
        if (storedPicOfTheDay != null) {
            if (storedPicOfTheDay.origin == "omh") {
                if (showMessage) {
                    showAlreadyImported()
                }
                picOfTheDayManager.withOmhSource(storedPicOfTheDay)
                return true;
            }
        }
        return false
    }

    private fun showAlreadyImported() {
        displayManager.showLongToast(localization.lookup("pic_of_the_day_already_imported"))
    }

    private fun recordFeatureUsage() {
        // Emits 1 for each successful import.
        FeatureUsageObserver.observable.emit(1)
    }

    private fun showImportInProgress() {
        displayManager.showLongToast(localization.lookup("pic_of_the_day_import_in_progress"))
    }

    private fun showImportError() {
        displayManager.showLongToast(localization.lookup("pic_of_the_day_import_error"))
    }

    companion object {
        // a tag used for logging purposes
        private const val TAG_LOG = "PicOfTheDayImportController"
    }
}
