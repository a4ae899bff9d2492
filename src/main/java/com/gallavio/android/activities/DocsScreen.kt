/*
 * Lets the user pick documents through the system picker and hands the chosen URIs to an import
 * view model, then shows a message for each effect it reports. Picking starts from an options menu
 * item on Android Q and up. The result is read from either a single data URI or clip data, and
 * read access is persisted for each URI. One Import intent carrying the whole list is then pushed
 * into a subject that the view model was bound to in onCreate. State and effect streams are
 * observed on the main thread; the subject is completed and the subscriptions disposed in
 * onDestroy.
 */
package com.gallavio.android.activities

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.ViewModelProviders
import app.di.ServiceFactory
import app.importer.ImportIntent
import app.importer.ImportViewModel
import app.importer.ImportViewModel.ImportEffect
import app.importer.ImportViewState
import bd.com.robi.mydrive.R
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.MessageHelper
import com.gallavio.functional.ValueSupplier
import com.gallavio.search.DocsSearchHintsRepository
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import com.gallavio.util.mvi.ViewModelFactories
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

class DocsScreen : SourcePagerActivity() {
    /**
     * Obtained through the ViewModel provider, with a factory that supplies a local items manager
     * built from this activity.
     */
    private lateinit var viewModel: ImportViewModel
    /**
     * Carries user actions to the view model; only grantUriPermissions emits into it.
     */
    private lateinit var intents: PublishSubject<ImportIntent>
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each onCreate creates a new subject, which is bound to the view model further down.
        intents = PublishSubject.create()
        viewModel = ViewModelProviders.of(
            this,
            ViewModelFactories.createFactory { ServiceFactory.createLocalItemsManager(this) }
        ).get(ImportViewModel::class.java)
        // distinctUntilChanged drops a state equal to the previous one before it reaches
        // handleEvent.
        disposables.add(viewModel.states
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { state -> handleEvent(state) },
                DocsScreenErrorLogger
            ))

        // Effects are not deduplicated, so two equal effects in a row each show a message.
        disposables.add(viewModel.events
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { effect -> showStateMessage(effect) },
                DocsScreenIntentErrorLogger
            ))

        // Binding happens after both subscriptions are in place, so state and effects emitted in
        // response to binding reach the observers.
        viewModel.bindIntents(intents, onInitialized = {})
    }

    override fun onDestroy() {
        super.onDestroy()
        // Completing the subject ends the intent stream the view model was bound to, before the
        // activity's own subscriptions are disposed.
        intents.onComplete()
        DisposableUtils.disposeQuietly(disposables)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menuid_fullsource_upload -> {
            // Below Q the item is left to the superclass's handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                openDocumentPicker()
                true
            } else {
              super.onOptionsItemSelected(item)
            }
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun getScreenId() = Controller.ScreenID.DOCS_SCREEN

    override fun getSearchHintHandler(): DocsSearchHintsRepository =
        DocsSearchHintsRepository()

    override fun getPluginId(): Int = 256

    private fun showStateMessage(effect: ImportEffect) {
        // This when has no else branch, so it compiles only while it covers every ImportEffect
        // case; each case maps to one string resource.
        val message = when (effect) {
            is ImportEffect.Completed -> getString(R.string.docs_screen_some_twins_found_message)
            is ImportEffect.Ignored -> getString(R.string.docs_screen_some_empty_items_found_message)
            is ImportEffect.GenericError -> getString(R.string.docs_screen_generic_error_message)
        }

        MessageHelper.showMessage(message)
    }

    private fun handleEvent(state: ImportViewState) {}

    private fun openDocumentPicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_MIME_TYPES, getSearchMimeTypes())
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra("android.content.extra.SHOW_ADVANCED", true)
        }

        // SHOW_FILE_DIALOG tags this launch so onActivityResult can match the result.
        startActivityForResult(intent, SHOW_FILE_DIALOG)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        // Other request codes and results without data pass through only to super.
        if (requestCode == SHOW_FILE_DIALOG && resultData != null) {
            handleResultIntent(resultData)
        }
    }

    private fun handleResultIntent(resultIntent: Intent) {
        // A single pick arrives in data and a multiple pick in clip data; if both are null,
        // nothing is imported.
        val data: Uri? = resultIntent.getData()
        if (data != null) {
            grantUriPermissions(listOf(data))
        } else {
            handleClipData(resultIntent.clipData)
        }
    }

    private fun handleClipData(clipData: ClipData?) {
        if (clipData != null) {
            val uris = ArrayList<Uri>()
            // For example, three selected files give indices 0 to 2 and three URIs, in the order
            // the picker returned them.
            for (i in 0 until clipData.itemCount) {
                val item = clipData.getItemAt(i)
                uris.add(item.uri)
            }

            grantUriPermissions(uris)
        }
    }

    private fun grantUriPermissions(uris: List<Uri>) {
        for (uri in uris) {
            // Persistable read access keeps each URI readable after this activity and its process
            // end.
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }

        // One Import intent per pick carries all the URIs, and it is sent only after access is
        // taken for every one.
        intents.onNext(ImportIntent.Import(uris))
    }

    /**
     * The state stream and the effect stream each get their own logger, both using the same tag.
     */
    private object DocsScreenErrorLogger : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            AppLogger.error("DocsScreen", DocsScreenErrorMessage, error)
        }
    }

    /**
     * The log message is handed over through a ValueSupplier instead of as a plain string.
     */
    private object DocsScreenErrorMessage : ValueSupplier<String> {
        override fun get() = "Error!"
    }

    private object DocsScreenIntentErrorLogger : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            AppLogger.error("DocsScreen", DocsScreenIntentErrorMessage, error)
        }
    }

    private object DocsScreenIntentErrorMessage : ValueSupplier<String> {
        override fun get() = "Error!"
    }

    private fun getSearchMimeTypes(): Array<String> {
        return arrayOf(
            "application/pdf",
            "application/msword",
            "application/x-abiword",
            "application/x-freearc",
            "application/vnd.amazon.ebook",
            "application/octet-stream",
            "application/x-bzip",
            "application/x-bzip2",
            "application/x-csh",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-fontobject",
            "application/epub+zip",
            "application/gzip",
            "application/java-archive",
            "application/json",
            "application/ld+json",
            "application/vnd.apple.installer+xml",
            "application/vnd.oasis.opendocument.presentation",
            "application/vnd.oasis.opendocument.spreadsheet",
            "application/vnd.oasis.opendocument.text",
            "application/php",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.rar",
            "application/rtf",
            "application/x-sh",
            "application/x-shockwave-flash",
            "application/x-tar",
            "application/vnd.visio",
            "application/xhtml+xml",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/xml",
            "application/vnd.mozilla.xul+xml",
            "application/zip",
            "application/x-7z-compressed",
            "font/*",
            "message/*",
            "model/*",
            "multipart/*",
            "text/*"
        )
    }

    companion object {
        /**
         * Request code for the document picker, checked in onActivityResult.
         */
        const val SHOW_FILE_DIALOG = 1
    }
}
