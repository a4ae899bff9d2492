/*
 * Lets the user choose a standard or custom device backup and passes that choice to a view model
 * in an MVI loop. User actions go as intents into a PublishSubject bound to the view model.
 * Emitted states are rendered as radio button checks and quota text, and emitted events can lead
 * to the home screen. Choosing custom first opens the manual backup screen for a result, and only
 * an OK result sends the CUSTOM selection. onCreate must build the subject and the disposable
 * before onViewCreated, onActivityResult or onBackPressed use them, and onDestroy completes the
 * subject and disposes every subscription.
 */
package com.gallavio.android.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders

import bd.com.robi.mydrive.R

import com.gallavio.android.AppInitializer
import com.gallavio.android.activities.BaseFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.customization.Customization
import com.gallavio.client.ui.ScreenContext
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.selectdevicebackup.SelectDeviceBackupIntent
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewModel
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import com.gallavio.util.mvi.ViewModelFactories

import app.di.ServiceFactory
import app.messages.MessageResolver

import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

class SelectDeviceBackupFragment : BaseFragment(R.layout.fragment_select_device_backup), ScreenContext {

    /**
     * These three are assigned in onCreate; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SelectDeviceBackupViewModel
    private lateinit var intents: PublishSubject<SelectDeviceBackupIntent>
    private lateinit var disposable: CompositeDisposable

    /**
     * Each lazy value is resolved on first use and then kept. That is why appInitializer can be
     * declared after the values that read it.
     */
    private val localization: MessageResolver by lazy { appInitializer.getLocalization() }
    private val displayManager: ScreenNavigator by lazy { appInitializer.currentActivity }
    private val customization: Customization by lazy { appInitializer.customization }
    private val appInitializer: AppInitializer by lazy { AppInitializer.getInstance() }

    /**
     * These getters go through requireView, so they work only while the fragment's view exists;
     * otherwise requireView throws IllegalStateException.
     */
    private val standardRadioButton: RadioButton
        get() = requireView().findViewById(R.id.select_device_backup_option_standard_radio_button)

    private val customRadioButton: RadioButton
        get() = requireView().findViewById(R.id.select_device_backup_option_custom_radio_button)

    private val quotaView: TextView
        get() = requireView().findViewById(R.id.select_device_backup_quota)


    /**
     * The mode is read back from the radio buttons. Standard is checked first, so it wins if both
     * are checked. With neither checked, the result is NONE.
     */
    private val backupMode: SelectDeviceBackupViewState.BackupMode
        get() {
            return when {
                standardRadioButton.isChecked -> SelectDeviceBackupViewState.BackupMode.STANDARD
                customRadioButton.isChecked -> SelectDeviceBackupViewState.BackupMode.CUSTOM
                else -> SelectDeviceBackupViewState.BackupMode.NONE
            }
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for the manual backup request turns into a CUSTOM selection. A
        // cancelled result, or any other request code, sends nothing.
        if (requestCode == REQUEST_CODE_MANUAL_BACKUP && resultCode == Activity.RESULT_OK) {
            intents.onNext(SelectDeviceBackupIntent.SelectBackup(SelectDeviceBackupViewState.BackupMode.CUSTOM))
        }
    }

    /**
     * Exiting is left to the view model: the back press is only forwarded as an intent.
     */
    fun onBackPressed() {
        intents.onNext(SelectDeviceBackupIntent.ExitIntent)
    }

    /**
     * The fragment is the screen context of the manual backup request, so its result comes back
     * to onActivityResult here.
     */
    override fun getActivity2(): Activity = requireActivity()

    override fun getScreenId(): Controller.ScreenID = Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new disposable and subject are made on each onCreate, and onDestroy ends them.
        disposable = CompositeDisposable()
        intents = PublishSubject.create<SelectDeviceBackupIntent>()
        // ViewModelProviders keeps the view model in this fragment's store. The factory lambda
        // runs only when the store has no instance yet, so an existing view model is reused.
        viewModel = ViewModelProviders.of(
            this,
            ViewModelFactories.createFactory {
                ServiceFactory.createSelectDeviceBackupViewModel(
                    customization
                )
            }
        ).get(SelectDeviceBackupViewModel::class.java)

        // distinctUntilChanged skips a state equal to the previous one, so render is not rerun for
        // it. Rendering touches views, which is why it is moved to the main thread.
        disposable.add(
            viewModel.states.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer { state: SelectDeviceBackupViewState -> render(state) },
                    Consumer { e: Throwable? ->
                        AppLogger.error("SelectDeviceBackupFragment", { "Error: " }, e)
                    }
                )
        )

        // Events are not deduplicated: every ViewEffect reaches handleEvent, on the main thread.
        disposable.add(
            viewModel.events.observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer { event: SelectDeviceBackupViewModel.ViewEffect -> handleEvent(event) },
                    Consumer { e: Throwable? ->
                        AppLogger.error("SelectDeviceBackupFragment", { "Event error: " }, e)
                    }
                )
        )

        // The view model receives the intent subject plus a callback that pushes InitializeIntent
        // into that same subject.
        viewModel.bindIntents(intents) { intents.onNext(SelectDeviceBackupIntent.InitializeIntent) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Completing the subject ends the intent stream for the view model before this fragment's
        // own subscriptions are disposed.
        intents.onComplete()
        DisposableUtils.disposeQuietly(disposable)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each option row and its radio button get the same pair of assignments. Tapping either
        // one checks that option and unchecks the other, so at most one is checked.
        view.findViewById<View>(R.id.select_device_backup_option_standard)?.setOnClickListener {
            view.findViewById<RadioButton>(R.id.select_device_backup_option_standard_radio_button).isChecked =
                true
            view.findViewById<RadioButton>(R.id.select_device_backup_option_custom_radio_button).isChecked =
                false
        }
        view.findViewById<View>(R.id.select_device_backup_option_standard_radio_button)
            ?.setOnClickListener {
                view.findViewById<RadioButton>(R.id.select_device_backup_option_standard_radio_button).isChecked =
                    true
                view.findViewById<RadioButton>(R.id.select_device_backup_option_custom_radio_button).isChecked =
                    false
            }
        view.findViewById<View>(R.id.select_device_backup_option_custom)?.setOnClickListener {
            view.findViewById<RadioButton>(R.id.select_device_backup_option_standard_radio_button).isChecked =
                false
            view.findViewById<RadioButton>(R.id.select_device_backup_option_custom_radio_button).isChecked =
                true
        }
        view.findViewById<View>(R.id.select_device_backup_option_custom_radio_button)
            ?.setOnClickListener {
                view.findViewById<RadioButton>(R.id.select_device_backup_option_standard_radio_button).isChecked =
                    false
                view.findViewById<RadioButton>(R.id.select_device_backup_option_custom_radio_button).isChecked =
                    true
            }

        // On continue, CUSTOM opens the manual backup screen for a result with this fragment as
        // the screen context, so the answer arrives in onActivityResult. STANDARD or NONE is sent
        // straight to the view model as SelectBackup.
        disposable.add(
            RxView.clicks(requireView().findViewById(R.id.fragment_select_device_backup_continue_button))
                .subscribe(Consumer { _ ->
                    when (backupMode) {
                        SelectDeviceBackupViewState.BackupMode.CUSTOM ->
                            displayManager.showScreenForResultCode(
                                Controller.ScreenID.MANUAL_BACKUP_SCREEN_ID,
                                null,
                                REQUEST_CODE_MANUAL_BACKUP,
                                this
                            )

                        else ->
                            intents.onNext(SelectDeviceBackupIntent.SelectBackup(backupMode))
                    }
                }, Consumer { e: Throwable? ->
                    AppLogger.error("SelectDeviceBackupFragment", { "Error: " }, e)
                })
        )
    }

    /**
     * The placeholder is the literal text ${QUOTA}, since the dollar sign is escaped. For example,
     * a message "${QUOTA} free" with quota "5 GB" becomes "5 GB free".
     */
    private fun showQuota(quota: String) {
        quotaView.text =
            localization.lookup("select_device_backup_quota_available")
                .replace("\${QUOTA}", quota)
    }

    /**
     * Each new state overwrites the radio buttons with the state's mode, replacing whatever the
     * user last tapped.
     */
    private fun render(state: SelectDeviceBackupViewState) {
        updateRadioButtons(state.backupMode)
        showQuota(state.accountQuota)
    }

    /**
     * Only NavigateToNextScreen is acted on; any other effect is ignored here.
     */
    private fun handleEvent(event: SelectDeviceBackupViewModel.ViewEffect) {
        if (event is SelectDeviceBackupViewModel.ViewEffect.NavigateToNextScreen) {
            displayManager.showScreen(Controller.ScreenID.HOME_SCREEN_ID)
        }
    }

    /**
     * Each branch sets both buttons, so the checks always match the mode exactly. For example,
     * NONE clears both.
     */
    private fun updateRadioButtons(mode: SelectDeviceBackupViewState.BackupMode) {
        when (mode) {
            SelectDeviceBackupViewState.BackupMode.NONE -> {
                standardRadioButton.isChecked = false
                customRadioButton.isChecked = false
            }

            SelectDeviceBackupViewState.BackupMode.STANDARD -> {
                standardRadioButton.isChecked = true
                customRadioButton.isChecked = false
            }

            SelectDeviceBackupViewState.BackupMode.CUSTOM -> {
                standardRadioButton.isChecked = false
                customRadioButton.isChecked = true
            }
        }
    }

    /**
     * The same value is compared in onActivityResult, which ties the result back to the manual
     * backup request.
     */
    companion object {
        // Request code used when opening the manual backup screen for a result
        private const val REQUEST_CODE_MANUAL_BACKUP = 1
    }
}
