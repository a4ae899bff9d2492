/*
 * Lets the user pick a source and then items from it, returning the guids of the chosen items.
 * selectItemGuids chains the steps: displaySourceSelectionDialog emits a numeric id,
 * SourceRegistry resolves it to a SourceContext, and pickItemGuidsForSource launches
 * AndroidPickItemsFromSource with an intent from buildPickerIntent and reads back the guid array.
 * The SingleSubject turns the dialog's callback into a Single, so no work after the dialog starts
 * until the user taps an option.
 */
package com.gallavio.folders.ui.addtofolder

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.db.SourceContext
import app.db.SourceRegistry
import app.messages.MessageResolver
import com.gallavio.android.activities.AndroidPickItemsFromSource
import com.gallavio.client.ui.ScreenContext
import com.gallavio.platform.DialogManager
import activityresult.ActivityResult
import activityresult.RxActivityResult
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class AddToFolderSourcePicker(
    private val dialogManager: DialogManager,
    private val localization: MessageResolver,
    val refreshablePluginManager: SourceRegistry
) {
    /**
     * Precondition: activity must also implement ScreenContext, or the cast below throws
     * ClassCastException. Option order fixes the mapping: index 0 emits 2048, index 1 emits 256,
     * and any other index emits 512.
     */
    fun displaySourceSelectionDialog(activity: Activity): Single<Int> {

        val pickDialogTitle = localization.lookup("add_items_to_folder_source_picker")
        val galleryOption = localization.getFallbackMessage("type", "gallery")
        val fileOption = localization.getFallbackMessage("type", "files")
        val musicOption = localization.getFallbackMessage("type", "music")

        val subject = SingleSubject.create<Int>()

        dialogManager.showSingleChoiceDialog(activity as ScreenContext, pickDialogTitle,
            arrayOf(galleryOption, fileOption, musicOption)) { which ->
            // the chosen option is turned into the id of its refreshable plugin
            when (which) {
                0 -> subject.onSuccess(2048)
                1 -> subject.onSuccess(256)
                else -> subject.onSuccess(512)
            }
        }
        // Only the choice callback ever signals this subject, so subscribers wait until an option
        // is tapped.
        return subject
    }

    fun selectItemGuids(activity: Activity): Maybe<List<String>> =
        displaySourceSelectionDialog(activity)
            .map { refreshablePluginManager.getSourceById(it) }
            .flatMapMaybe { pickItemGuidsForSource(activity, it) }


    /**
     * Returns an empty Maybe when the picker activity does not report an OK result, so a cancelled
     * pick completes without a value.
     */
    fun pickItemGuidsForSource(activity: Activity, refreshablePlugin: SourceContext): Maybe<List<String>> =
        RxActivityResult(activity)
            .start(buildPickerIntent(refreshablePlugin, activity))
            .filter { p: ActivityResult -> p.isOk }
            .map { p: ActivityResult -> p.data.extras }
            .map { b: Bundle -> b.getStringArray("AndroidPickItemsFromSource_guids")?.toList() }


    /**
     * Configures multi-item picking that also returns guids and allows only OMH items, labels the
     * done action with "common_add", and passes the source's id so the picker opens on that
     * source.
     */
    private fun buildPickerIntent(refreshablePlugin: SourceContext, activity: Activity): Intent {
        val config = AndroidPickItemsFromSource.Config().apply {
            isSingleItem = false
            returnAlsoGuids = true
            doneActionMessage = localization.lookup("common_add")
            allowOnlyOMHItems = true
        }

        val arguments = Bundle().apply {
            putSerializable("AndroidPickItemsFromSourcerequestConfiguration", config)
            putInt("AndroidPickItemsFromSource_refreshableId", refreshablePlugin.id)
        }
        return Intent(activity, AndroidPickItemsFromSource::class.java).apply { putExtras(arguments) }
    }
}
