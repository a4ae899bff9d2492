/*
 * Shows a screen that works out how much device storage can be freed, then deletes items once the
 * user agrees. A WelleZaPresenter receives intents through a PublishSubject and sends back states,
 * which are rendered on the main thread, and side effects. On Android R and newer, the
 * SendDeleteRequests effect is stored as numbered batches in pendingDeletions. Each batch opens a
 * system MediaStore delete request, and its result comes back to onActivityResult keyed by batch
 * number. Approved callbacks run through the relay, their summaries collect in spaceSaverInfos,
 * and startDeletion either requests the next batch or merges the summaries and reports the total.
 * onStart must assign intents before any send helper runs.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import bd.com.robi.mydrive.R
import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.androidsync.ViewIds
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.SourceSpaceItem
import com.gallavio.client.controller.SpaceUsageSummary
import com.gallavio.client.ui.Screen
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.functional.ValueSupplier
import com.gallavio.platform.PlatformLocator
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import com.gallavio.util.ItemFormatter
import com.gallavio.util.StringUtils
import com.gallavio.util.mvi.ViewModelFactories
import com.jakewharton.rxrelay2.PublishRelay
import app.welleza.WelleZaPresenter
import app.messages.MessageResolver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.HashMap

class ExpandPhoneFragment : BaseFragment() {

    /**
     * Carries the callback of each batch the user approved from onActivityResult into the
     * IO-thread pipeline built in onStart; a relay emits no terminal events, so one failed item
     * does not close it.
     */
    private val relay = PublishRelay.create<ValueSupplier<SpaceUsageSummary>>()

    private lateinit var viewModel: WelleZaPresenter

    private val localization: MessageResolver by lazy {
        Controller.getInstance().localization
    }

    private val displayManager: ScreenNavigator by lazy {
        Controller.getInstance().getUiState()
    }

    private val screen: Screen by lazy {
        containerActivity as Screen
    }

    private val configuration: Configuration by lazy {
        Controller.getInstance().getConfiguration()
    }

    /**
     * Replaced with a new subject on every onStart and bound to the presenter there; the send
     * helpers push into it, so calling them before onStart throws on the uninitialized lateinit.
     */
    private lateinit var intents: PublishSubject<WelleZaPresenter.Intent>

    /**
     * True only when both the running device and the app's target SDK are R or newer; it decides
     * whether the clear button goes straight to the consent-based delete path or first shows the
     * app's own confirmation dialog. It is lazy, so it is computed once, and requireContext needs
     * the fragment to be attached at that moment.
     */
    private val isAndroidRWithTargetAndroidR: Boolean by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && requireContext().applicationInfo.targetSdkVersion >= Build.VERSION_CODES.R
        ) {
            true
        } else {
            false
        }
    }

    companion object

    /**
     * Maps a request code, which is the 1-based batch number, to the batch awaiting consent; an
     * entry is removed only when its batch is approved, and startDeletion always takes whichever
     * entry HashMap iteration yields first.
     */
    private val pendingDeletions: HashMap<Int, WelleZaPresenter.BatchDeleteRequest> =
        hashMapOf()

    /**
     * Summaries returned by batches already deleted, merged into one result once no batch remains
     * pending; cleared whenever new delete requests arrive.
     */
    private val spaceSaverInfos = arrayListOf<SpaceUsageSummary>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fraexpandphone, container, false)
    }

    override fun onStart() {
        super.onStart()

        intents = PublishSubject.create()

        // ViewModelProviders keeps one presenter per fragment across configuration changes, so the
        // factory lambda runs only when no instance exists yet.
        viewModel =
            ViewModelProviders.of(this, ViewModelFactories.createFactory {
                WelleZaPresenter(
                    PlatformLocator.createNetworkStatus(),
                    PlatformLocator.getSpaceSaver(),
                    AnalyticsRegistry.monitor
                )
            }).get(WelleZaPresenter::class.java)

        // distinctUntilChanged skips re-rendering a state equal to the previous one; render
        // touches views, hence the switch to the main thread.
        lifecycleDisposables.add(viewModel.states
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { state -> render(state) },
                { e -> AppLogger.error("WelleZa", { "Error: " }, e) }
            ))

        lifecycleDisposables.add(viewModel.events
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { event -> handleSideEffect(event) },
                { e -> AppLogger.error("WelleZa", { "Event error: " }, e) }
            ))

        // The lambda passed here sends InitializeIntent through the same subject that is being
        // bound.
        viewModel.bindIntents(intents) {
            intents.onNext(WelleZaPresenter.Intent.InitializeIntent)
        }

        // Each approved callback is evaluated with get() on an IO thread and its summary appended;
        // startDeletion then runs on the main thread to ask for the next batch or to finish.
        lifecycleDisposables.add(
            relay
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map {
                    spaceSaverInfos.add(it.get())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    startDeletion()
                }, DisposableUtils.LOG_ERROR)
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Records the screen view in analytics once the layout exists.
        AnalyticsRegistry.monitor.logScreen(
            containerActivity,
            ActivityName.WelleZaCalculatingScreen,
            null,
        )
    }

    private fun render(state: WelleZaPresenter.State) {
        // Hides every section first, so each state shows only the parts its branch turns back on.
        resetViews()
        when (state) {
            is WelleZaPresenter.State.IdleState -> {
                setAlertCheckboxChecked(configuration.isExpandPhoneAlertEnabled)
            }
            is WelleZaPresenter.State.NoConnectionState -> {
                displayManager.checkConnectedOrToast()
            }
            is WelleZaPresenter.State.ComputingSpaceState -> {
                setProgressVisible(true)
                setProgressText(localization.lookup("expandphone_progress_message_computing"))
            }
            is WelleZaPresenter.State.DeletingItemsState -> {
                setProgressVisible(true)
                setProgressText(localization.lookup("expandphone_progress_message_deleting"))
            }
            is WelleZaPresenter.State.SpaceComputed -> {
                val info: SpaceUsageSummary = state.info
                val message = formatMessage(info, localization.lookup("expand_phone_screen_freeable_space"))
                setClearLayoutVisible(true)
                setClearText(message)
                bindClearButton(state.info)
            }
            is WelleZaPresenter.State.ItemsDeleted ->{
                // A total of zero shows the "nothing to free" text rather than a formatted size of
                // zero.
                val message =
                    if (state.info.totalSize == 0L) {
                        localization.lookup("expand_phone_screen_freeable_space_is_zero")
                    } else {
                        formatMessage(state.info, localization.lookup("expand_phone_free_space_completed_message"))
                    }
                setCleanupPerformedVisible(true)
                setCleanupPerformedText(message)
            }
            is WelleZaPresenter.State.ItemsNotDeletedState -> {
                setCleanupPerformedVisible(true)
                setCleanupPerformedText(localization.lookup("expand_phone_screen_freeable_space_is_zero"))
            }
            is WelleZaPresenter.State.DeletionCancelledState ->{
                setCleanupFailedVisible(true)
                val message =
                    localization.lookup("expand_phone_deletion_cancelled_message")
                setCleanupFailedText(message)
            }
            is WelleZaPresenter.State.GenericError ->{
                // Shows the failure layout without setting its text, so whatever text it last held
                // stays visible.
                setCleanupFailedVisible(true)
            }
        }
    }

    private fun handleSideEffect(effect: WelleZaPresenter.SideEffect) {
        when (effect) {
            is WelleZaPresenter.SideEffect.SendDeleteRequests -> {
                // These requests are handled only on R and newer, matching the check in
                // requestDeletion around MediaStore.createDeleteRequest; on older devices the
                // effect does nothing here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    pendingDeletions.clear()
                    spaceSaverInfos.clear()
                    // Keys start at 1; for example, three requests become keys 1, 2 and 3, and
                    // each key later serves as the request code for its consent dialog.
                    effect.requests.forEachIndexed { index, request ->
                        pendingDeletions.put(index + 1, request)
                    }
                    // With more than one batch the user first sees a prompt with ${COUNT}
                    // replaced, for example by "3"; accepting starts the first batch and declining
                    // sends DeletionCancelledIntent. A single batch starts at once without the
                    // prompt.
                    if (pendingDeletions.size > 1) {
                        val message = localization.lookup("expand_phone_paginated_deletion_message")
                        val messageParsed = message.replace(
                            "\${COUNT}",
                            pendingDeletions.size.toString()
                        )
                        screen?.let {
                            displayManager.showPaginatedDeletionPrompt(
                                it,
                                messageParsed,
                                {
                                    startDeletion()
                                },
                                {
                                    sendDeletionCancelledIntent()
                                },
                                (-1).toLong()
                            )

                        }
                    } else {
                        startDeletion()
                    }
                }
            }
        }
    }

    /**
     * Runs after the paginated prompt is accepted, directly for a single batch, and again after
     * each approved batch has been processed by the relay pipeline.
     */
    private fun startDeletion(){
        if (pendingDeletions.isNotEmpty()) {
            val first = pendingDeletions.entries.first()
            requestDeletion(first.key, first.value)
        } else if (spaceSaverInfos.isNotEmpty()) {
            // reduce merges every later summary into the first one in place (also returns acc
            // itself), so the first element of the list ends up holding the totals.
            val resultInfo = spaceSaverInfos.reduce { acc: SpaceUsageSummary, next: SpaceUsageSummary ->
                acc.also {
                    it.merge(next)
                }
            }
            sendItemsDeleted(resultInfo)
        } else {
            // No batch pending and nothing deleted is reported to the presenter as
            // ItemsNotDeleted.
            sendItemsNotDeleted()
        }
    }

    private fun resetViews() {

        setProgressVisible(false)
        hideClearButton()
        setClearLayoutVisible(false)
        setCleanupPerformedVisible(false)
        setCleanupFailedVisible(false)
    }

    /**
     * requestCode is the batch number set in requestDeletion. On RESULT_OK the batch callback goes
     * to the relay and its entry is removed, which lets startDeletion move on to the next batch.
     * Any other result for a known batch sends a cancellation intent and leaves the entry in
     * place.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            pendingDeletions[requestCode]?.let { request ->
                AppLogger.info("WelleZa") { "User gave consent to delete items (count=${request.uris.size})" }
                relay.accept(request.callback)
            }
            pendingDeletions.remove(requestCode)
        } else {
            if (pendingDeletions[requestCode] != null) {
                sendDeletionCancelledIntent()
            }
        }
    }

    /**
     * Opens the system dialog asking consent to delete this batch's URIs, using the batch number
     * as the request code. Nothing happens without an activity or below R. A failure is only
     * logged, so no result arrives and that batch stays pending.
     */
    private fun requestDeletion(deletionId: Int, request: WelleZaPresenter.BatchDeleteRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.contentResolver?.let {
                try {
                    AppLogger.info("WelleZa") { "Asking user's consent to delete items (count=${request.uris.size})" }
                    startIntentSenderForResult(
                        MediaStore.createDeleteRequest(it, request.uris).intentSender,
                        deletionId,
                        null, 0, 0, 0, null
                    )
                } catch (e: Throwable) {
                    AppLogger.error("WelleZa", { "Failed to send delete request" }, e)
                }
            }

        }
    }

    private fun sendDeletionCancelledIntent() {
        intents.onNext(WelleZaPresenter.Intent.DeletionCancelledIntent)
    }

    /**
     * Posts the change through the host activity's UI thread; if the fragment is detached,
     * activity is null and the change is dropped. GONE also removes the view from layout.
     */
    private fun setVisible(view: View, visible: Boolean) {
        activity?.runOnUiThread {
            view.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Stores the preference that the IdleState branch of render reads back to set the alert
     * checkbox.
     */
    fun setAlertEnabled(enabled: Boolean) {
        configuration.isExpandPhoneAlertEnabled = enabled;
    }

    /**
     * Shows the learn-more dialog, with ${APP_NAME} replaced in both the title and the body.
     */
    fun showLearnMoreDialog() {
        AppLogger.info("WelleZa") { "User clicked on 'Learn More'" }
        PlatformLocator.getScheduler().showTitledMessage(
            screen,
            replaceAppName(localization.lookup("expandphone_learn_more_title")),
            replaceAppName(localization.lookup("expandphone_learn_more_main_content")),
            localization.lookup("expandphone_learn_more_close")
        )
    }

    private fun setAlertCheckboxChecked(checked: Boolean) {
        // Each setter below looks its view up again through requireView, so calling it when no
        // view exists throws.
        val checkbox = requireView().findViewById<CheckBox>(ViewIds.expandphone_alert_checkbox)
        checkbox.isChecked = checked
    }

    private fun setProgressText(text: String) {
        val textView = requireView().findViewById<TextView>(ViewIds.expandphone_progress_txt)
        textView.text = text
    }

    private fun setClearText(text: String) {
        val textView = requireView().findViewById<TextView>(ViewIds.expandphone_clear_txt)
        textView.text = text
    }

    private fun setCleanupPerformedText(text: String) {
        val textView =
            requireView().findViewById<TextView>(ViewIds.expandphone_cleanup_performed_txt)
        textView.text = text
    }

    private fun setCleanupFailedText(text: String) {
        val textView = requireView().findViewById<TextView>(ViewIds.expandphone_cleanup_failed_txt)
        textView.text = text
    }

    private fun setProgressVisible(visible: Boolean) {
        val view = requireView().findViewById<View>(ViewIds.expandphone_progress_layout)
        setVisible(view, visible)
    }

    private fun setClearLayoutVisible(visible: Boolean) {
        val view = requireView().findViewById<View>(ViewIds.expandphone_clear_layout)
        setVisible(view, visible)
    }

    private fun setCleanupPerformedVisible(visible: Boolean) {
        val view =
            requireView().findViewById<View>(ViewIds.expandphone_cleanup_performed_layout)
        setVisible(view, visible)
    }

    private fun setCleanupFailedVisible(visible: Boolean) {
        val view = requireView().findViewById<View>(ViewIds.expandphone_cleanup_failed_layout)
        setVisible(view, visible)
    }

    private fun hideClearButton() {
        val button = requireView().findViewById<Button>(ViewIds.expandphone_clear_button)
        setVisible(button, false)
    }

    private fun sendItemsNotDeleted() {
        intents.onNext(WelleZaPresenter.Intent.ItemsNotDeletedIntent)
    }

    private fun sendItemsDeleted(info: SpaceUsageSummary) {
        intents.onNext(WelleZaPresenter.Intent.ItemsDeletedCallback(info))
    }

    private fun sendStartDeletion() {
        intents.onNext(WelleZaPresenter.Intent.StartDeletionIntent)
    }

    private fun sendStartDeletionWithConsent() {
        intents.onNext(WelleZaPresenter.Intent.StartDeletionWithConsentIntent)
    }

    /**
     * Runs each time SpaceComputed is rendered; it shows the button and replaces its click
     * listener, so the dialog message always uses the latest summary.
     */
    private fun bindClearButton(info: SpaceUsageSummary) {
        val button = requireView().findViewById<Button>(ViewIds.expandphone_clear_button)
        setVisible(button, true)

        requireView().findViewById<Button>(ViewIds.expandphone_clear_button).setOnClickListener {
            AppLogger.info("WelleZa") { "User tapped on cleanup button" }
            // Below the R threshold, or when the app targets an older SDK, the app's own dialog
            // asks first; accepting sends StartDeletionIntent, and cancelling only logs.
            if (isAndroidRWithTargetAndroidR) {
                sendStartDeletionWithConsent()
            } else {
                AppLogger.info("WelleZa") { "Asking confirmation" }
                Controller.getInstance().getUiState()
                    .showConfirmationDialog(
                        screen,
                        formatMessage(info, localization.lookup("expandphone_confirmation_message")),
                        Runnable {
                            AppLogger.info("WelleZa") { "User accepted confirmation" }
                            sendStartDeletion()
                        },
                        localization.lookup("dialog_continue"),
                        Runnable {
                            AppLogger.info("WelleZa") { "User cancelled confirmation" }
                        },
                        localization.lookup("dialog_cancel"),
                        0
                    )
            }
        }
    }

    /**
     * Replaces ${SIZE} with the formatted totalSize and ${N_ITEMS} with the summed counts from
     * countOf. For example, items of type 2048 with count 5 and of another type with count 3 give
     * N_ITEMS 5. Finally ${APP_NAME} is replaced.
     */
    private fun formatMessage(item: SpaceUsageSummary, message: String): String {
        val totalSizeBytes = item.totalSize
        val totalCount = item.getItems().sumOf { info -> countOf(info) }
        val totalSize =
            ItemFormatter.formatSize(
                totalSizeBytes,
                Controller.getInstance().localization
            )
        return replaceAppName(
            message.replace("\${SIZE}", totalSize)
                .replace("\${N_ITEMS}", totalCount.toString())
        )
    }

    // Only items of plugin type 2048 are counted
    private fun countOf(info: SourceSpaceItem): Int {
        return if (info.pluginType == 2048) {
            info.count
        } else {
            0
        }
    }

    /**
     * Replaces every ${APP_NAME} placeholder with the localized app name.
     */
    private fun replaceAppName(message: String): String {
        return StringUtils.replaceAllOccurrences(
            message,
            "\${APP_NAME}",
            localization.lookup("app_name")
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
