/*
 * Lets the user set a password, an expiry date and MS Office collaboration on a shared folder
 * link. Each control is gated behind user features and server support. User actions become Intent2
 * messages pushed into a PublishSubject that FolderLinksViewModel consumes. The view model answers
 * with ViewState values, rendered by showViewState, and one-off Effect values, turned into toasts
 * or a share by handleEvent. The subject exists only between onStart and onStop, so every method
 * that calls onNext relies on onStart having run first.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders

import bd.com.robi.mydrive.R

import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ServerCaps
import com.gallavio.client.controller.SubscriptionHelper
import com.gallavio.dal.PlansRepository
import com.gallavio.dal.userfeature.FeatureRepository
import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.features.model.Feature
import com.gallavio.folders.FileDeleteController
import com.gallavio.folders.FileDownloader
import com.gallavio.folders.FolderSearch
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.links.FolderLinksViewModel
import com.gallavio.folders.links.FolderLinksViewModel.Effect
import com.gallavio.folders.links.FolderLinksViewModel.Intent2
import com.gallavio.folders.links.FolderLinksViewModel.ViewState
import com.gallavio.folders.securelinks.SecureLinksStatus
import com.gallavio.folders.securelinks.ShareHelper
import com.gallavio.functional.OptionalValue
import com.gallavio.ui.common.IntentLauncher
import com.gallavio.util.Version
import com.gallavio.util.mvi.ViewModelFactories

import app.di.ServiceFactory as CompositionRoot

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject


import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * When editing is true, the existing link for folderId is fetched on start and the save menu item
 * is removed, so each change is sent on its own. When false, the save item sends ShareFolder, and
 * the resulting ShareLink effect shares the link and closes the activity.
 */
class LinkPermissionsFragment(private val editing: Boolean = false,
                              private val folderId: String = "") : BaseFragment() {

    /**
     * Lazy delegates like this one are resolved through CompositionRoot on first use, not when the
     * fragment is constructed.
     */
    private val userFeatureRepository: FeatureRepository by lazy {
        CompositionRoot.getFeatureRepository()
    }

    private val navigationManager: IntentLauncher by lazy {
        CompositionRoot.createUiFactory()
    }


    private val secureShareFolderFeatureCompat: SecureLinksStatus by lazy {
        CompositionRoot.createSecureLinksStatus()
    }


    private val promotedPlanRepository: PlansRepository by lazy {
        CompositionRoot.createPlansRepository()
    }
    private val subscriptionHelper: SubscriptionHelper by lazy {
        SubscriptionHelper()
    }
    /**
     * Any value at or below zero makes the expiration dialog open on tomorrow's date.
     * showViewState stores an absolute epoch time here, and setExpiration stores the value it is
     * given.
     */
    private var expirationTime: Long = -1
    private var password: String = ""
    private var msOfficeCollaboration: Boolean = false
    // Set while a view state is rendered so that switch listeners ignore the changes
    private var isUpdating = false
    /**
     * Recreated in every onStart because onStop completes it, and a completed PublishSubject drops
     * later onNext calls.
     */
    private lateinit var subject: PublishSubject<Intent2>
    private lateinit var passwordSubtitle: TextView
    private lateinit var expirationSubtitle: TextView
    private lateinit var msOfficeCollaborationSubtitle: TextView
    private lateinit var passwordSwitch: Switch
    private lateinit var expirationSwitch: Switch
    private lateinit var msOfficeCollaborationSwitch: Switch

    /**
     * The repository is built with an empty folder search and fresh delete and download
     * controllers. It is only called from the factory passed to ViewModelProviders in onStart, so
     * the provider decides whether an existing view model is reused instead.
     */
    private fun createViewModel(): FolderLinksViewModel =
            FoldersViewRepository(
                    FolderSearch.EmptyFolderSearch,
                    FileDeleteController(),
                    FileDownloader(),
                    CompositionRoot.createMediaSapi(),
                    CompositionRoot.createFolderService(),
                    ServerCaps.of(Controller.getInstance())).let {
                FolderLinksViewModel(it)
            }

    /**
     * Needs both the server version check and the VIEWANDEDIT feature being present in any status.
     * hasFeature, by contrast, also requires the status to be ACTIVE.
     */
    private fun isMsOfficeCollaborationSupported(): Boolean {
        // The server must be at version 25.0.0.3 or newer to support ms office collaboration.
        val caps: ServerCaps = ServerCaps.of(Controller.getInstance())
        if (caps.getSapiVersion() >= Version.parse("25.0.0.3")) {
            val featureOptional = userFeatureRepository.findFeature(UserFeature.VIEWANDEDIT)
            if (featureOptional.isPresent) {
                return true
            }
        }
        return false
    }

    /**
     * Every click and switch handler checks this first and does nothing, or undoes the toggle,
     * while the controller's display manager reports not ready.
     */
    private fun isDisplayReady(): Boolean {
        var isReady = false
        val controller = Controller.getInstance()
        if (controller.displayManager.isReady()) {
            isReady = true
        }
        return isReady
    }

    /**
     * Returns false, but onOptionsItemSelected ignores the result and reports the item as handled
     * itself.
     */
    private fun submitSave(): Boolean {
        subject.onNext(Intent2.ShareFolder(folderId))
        return false
    }

    private fun showPromotedPlan() {
        // The promoted plan screen opens only if a promoted plan exists. Otherwise (no plan, or
        // the plan could not be read) the subscription screen opens.
        val openSubscription = {
            activity?.let {
                subscriptionHelper.openSubscriptionFromActivity(OptionalValue.of(it as Activity))
            }
        }
        // promotedPlanOrEmpty is subscribed with success, error and completion callbacks. Only a
        // delivered plan opens AndroidPromotedPlanScreen; an error or an empty completion both
        // fall back to the subscription screen. The subscription is kept in lifecycleDisposables
        // and observed on the main thread because it starts activities.
        lifecycleDisposables.add(promotedPlanRepository.promotedPlanOrEmpty
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { _ ->
                    activity?.let {
                        navigationManager.start(it, Intent(it, AndroidPromotedPlanScreen::class.java))
                    }
                },
                { _ -> openSubscription() },
                { openSubscription() }
            ))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflation and removal of the save item are skipped when that lookup finds an existing
        // entry.
        if(menu.findItem(R.menu.menu_link_permissions) == null) {
            inflater.inflate(R.menu.menu_link_permissions, menu)

            if (editing) {
                menu.removeItem(R.id.menuid_link_save)
            }
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.link_permissions_fragment,
                container, false)

        // When secure links are not active, pro badges are shown on the expiration and password
        // rows. The rows stay clickable, and their handlers route to the promoted plan instead.
        if (!secureShareFolderFeatureCompat.isActive()) {
            val expirationProHook: ImageView =
                    view.findViewById(R.id.pro_hook_expiration)
            expirationProHook.visibility = View.VISIBLE

            val passwordProHook: ImageView =
                    view.findViewById(R.id.pro_hook_password)
            passwordProHook.visibility = View.VISIBLE
        }
        passwordSubtitle = view.findViewById(R.id.passwordsubtitle)
        expirationSubtitle = view.findViewById(R.id.expirationsubtitle)
        msOfficeCollaborationSubtitle = view.findViewById(R.id.msofficesubtitle)
        passwordSwitch = view.findViewById(R.id.passwordswitch)
        expirationSwitch = view.findViewById(R.id.expirationswitch)
        msOfficeCollaborationSwitch = view.findViewById(R.id.msofficeswitch)
        val expirationLayout: RelativeLayout = view.findViewById(R.id.expirationlayout)
        // A tap on the row only opens the date dialog. The switch itself is changed later, either
        // by the dialog's cancel path or by a rendered view state.
        expirationLayout.setOnClickListener(View.OnClickListener {
            if (isDisplayReady()) {
                if (!hasFeature(UserFeature.SECURELINKS)) {
                    showPromotedPlan()
                } else {
                    showExpirationDialog()
                }
            }
        })
        val passwordLayout: RelativeLayout = view.findViewById(R.id.passwordlayout)
        passwordLayout.setOnClickListener(View.OnClickListener {
            if (isDisplayReady()) {
                if (!hasFeature(UserFeature.SECURELINKS)) {
                    showPromotedPlan()
                } else {
                    showPasswordDialog()
                }
            }
        })
        // The checks run in this order: not-ready display (undo the toggle silently), then a
        // render in progress (ignore), then a missing SECURELINKS feature (undo and show the
        // plan). Only after that is the change acted on. Turning the switch on opens the password
        // dialog, whose cancel callback turns it back off; turning it off clears the password by
        // sending an empty string.
        passwordSwitch.setOnCheckedChangeListener(object :
                CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton,
                                          isChecked: Boolean) {
                if (!isDisplayReady()) {
                    setCheckedSilently(passwordSwitch, !isChecked, this)
                    return
                }
                if (isUpdating) return
                if (!hasFeature(UserFeature.SECURELINKS)) {
                    setCheckedSilently(passwordSwitch, !isChecked, this)
                    showPromotedPlan()
                } else {
                    if (isChecked) {
                        showPasswordDialog {
                            setCheckedSilently(passwordSwitch, !isChecked, this)
                        }
                    } else {
                        setPassword("")
                    }
                }
            }
        })
        // Same order of checks as the password switch. Turning it off sends an expiration of 0,
        // which handleEvent reports as "expiration removed" when the view model echoes it back as
        // SaveExpirationDays 0.
        expirationSwitch.setOnCheckedChangeListener(object : CompoundButton
                .OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton,
                                          isChecked: Boolean) {
                if (!isDisplayReady()) {
                    setCheckedSilently(
                            expirationSwitch,
                            !isChecked,
                            this
                    )
                    return
                }
                if (isUpdating) return
                if (!hasFeature(UserFeature.SECURELINKS)) {
                    setCheckedSilently(expirationSwitch, !isChecked, this)
                    showPromotedPlan()
                } else {
                    if (isChecked) {
                        showExpirationDialog {
                            setCheckedSilently(
                                    expirationSwitch,
                                    !isChecked,
                                    this
                            )
                        }
                    } else {
                        setExpiration(0)
                    }
                }
            }
        })

        // Collaboration needs two active features, unlike the other rows which need only
        // SECURELINKS.
        if (!hasFeature(UserFeature.SECURELINKS)
                || !hasFeature(UserFeature.VIEWANDEDIT)) {
            val msofficeProHook: ImageView =
                    view.findViewById(R.id.pro_hook_msoffice)
            msofficeProHook.visibility = View.VISIBLE
        }

        val msofficeCollaborationLayout: RelativeLayout = view.findViewById(R.id.msofficelayout)

        // Sends the opposite of the switch's current state without touching the switch; only
        // showViewState and the silent undo calls set it.
        msofficeCollaborationLayout.setOnClickListener {
            if (isDisplayReady()) {
                if (!hasFeature(UserFeature.SECURELINKS)
                        || !hasFeature(UserFeature.VIEWANDEDIT)) {
                    showPromotedPlan()
                } else {
                    setMsOfficeCollaboration(!msOfficeCollaborationSwitch.isChecked)
                }
            }
        }

        msOfficeCollaborationSwitch.setOnCheckedChangeListener(object : CompoundButton
        .OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (!isDisplayReady()) {
                    setCheckedSilently(msOfficeCollaborationSwitch, !isChecked, this)
                    return
                }
                if (isUpdating) return
                if (!hasFeature(UserFeature.SECURELINKS)
                        || !hasFeature(UserFeature.VIEWANDEDIT)) {
                    setCheckedSilently(msOfficeCollaborationSwitch, !isChecked, this)
                    showPromotedPlan()
                } else {
                    setMsOfficeCollaboration(isChecked)
                }
            }
        })

        // The row is hidden entirely when the server version or the VIEWANDEDIT feature is
        // missing, whereas the pro badge above only marks it as a paid option.
        msofficeCollaborationLayout.visibility =
                if (isMsOfficeCollaborationSupported()) View.VISIBLE else View.GONE

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)

        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.menuid_link_save) {
            submitSave()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        subject = PublishSubject.create<Intent2>()
        val viewModel = ViewModelProviders
                .of(this, ViewModelFactories.createFactory { createViewModel() })
                .get<FolderLinksViewModel>(FolderLinksViewModel::class.java)

        // distinctUntilChanged stops an identical consecutive state from being rendered again, and
        // the main-thread hop is required because showViewState touches views.
        lifecycleDisposables.add(viewModel.states
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ viewState ->
                    showViewState(viewState)
                })
        )

        lifecycleDisposables.add(viewModel.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ handleEvent(it) })
        )

        // The block passed to bindIntents asks for the existing link only in editing mode. When
        // creating a link, nothing is requested until the user changes a setting or saves.
        viewModel.bindIntents(subject) {
            if (editing) {
                subject.onNext(FolderLinksViewModel.Intent2.RetrieveFolderLink(folderId))
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // After this, any onNext from a dialog still on screen is dropped until onStart creates a
        // new subject.
        subject.onComplete()
    }

    // Changes the checked state without notifying the listener
    private fun  setCheckedSilently(button: CompoundButton, checked: Boolean, listener: CompoundButton.OnCheckedChangeListener ) {
        button.setOnCheckedChangeListener(null)
        button.isChecked = checked
        button.setOnCheckedChangeListener(listener)
    }

    /**
     * An empty newPassword is how the switch-off path asks for the password to be removed.
     */
    private fun setPassword(newPassword: String) {
        password = newPassword
        subject.onNext(Intent2.SetPassword(folderId, newPassword))
    }

    private fun setMsOfficeCollaboration(enabled: Boolean) {
        msOfficeCollaboration = enabled
        subject.onNext(Intent2.SetMSOfficeCollaboration(folderId, enabled))
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so one of the two buttons always
     * runs. Both the cancel path and an empty entry invoke onCancel to turn the switch back off
     * and request the link again, so the screen is redrawn from the view model's state. onCancel
     * is null when the dialog is opened from the row tap, where there is no toggle to undo.
     */
    private fun showPasswordDialog(onCancel: (()->Unit)? = null) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(
                activity, R.style.DialogTheme)
        builder.setTitle(getString(R.string.link_permissions_set_password))
        builder.setCancelable(false)
        val customLayout = layoutInflater.inflate(R.layout.dialog_request_password, null)
        builder.setView(customLayout)
        builder.setPositiveButton(R.string.save, DialogInterface.OnClickListener { dialog, which ->
            val editTextView: EditText = customLayout.findViewById(R.id.linkpassword)
            val newPasswordReq = editTextView.text.toString()
            if (newPasswordReq.length > 0) {
                setPassword(newPasswordReq)
            } else {
                Toast.makeText(activity,
                        R.string.link_permissions_setpassword_empty, Toast.LENGTH_LONG).show()
                onCancel?.invoke()
                subject.onNext(FolderLinksViewModel.Intent2.RetrieveFolderLink(folderId))
            }
        })
        builder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, which ->
            onCancel?.invoke()
            subject.onNext(FolderLinksViewModel.Intent2.RetrieveFolderLink(folderId))
        })
        // The window is resized after show, making the dialog as wide as the screen.
        val myDialog = builder.create()
        myDialog.show()
        myDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun showExpirationDialog(onCancel: (() -> Unit)? = null) {
        // The picker opens on the stored expiration if one is set, otherwise on now plus 24 hours.
        // For example, at 10:00 on the 5th it opens on the 6th.
        val mCurrentDate: Calendar = Calendar.getInstance()
        if (expirationTime <= 0) {
            mCurrentDate.timeInMillis = System.currentTimeMillis() + MILLIS_IN_AN_HOUR * 24
        } else {
            mCurrentDate.timeInMillis = expirationTime
        }
        val mYear : Int = mCurrentDate.get(Calendar.YEAR)
        val mMonth : Int = mCurrentDate.get(Calendar.MONTH)
        val mDay : Int = mCurrentDate.get(Calendar.DAY_OF_MONTH)
        
         val mDatePickerDialog = DatePickerDialog (requireContext(),
                R.style.DialogTheme,
                DatePickerDialog.OnDateSetListener{ view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int ->
                 val calendar: Calendar = Calendar.getInstance()
                 calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                 calendar[Calendar.MONTH] = monthOfYear
                 calendar[Calendar.YEAR] = year
                 val firstDate: Date = calendar.time

                 // This is a span relative to now, not an epoch time, and setExpiration converts
                 // it to minutes.
                 val newExpirationTimeReq: Long = firstDate.time - System.currentTimeMillis()
                 setExpiration(newExpirationTimeReq)
            },
                mYear,
                mMonth,
                mDay
        )

        // The default negative button is replaced so that cancelling also undoes the switch and
        // refreshes the link. A dismissal by other means does not run this callback.
        mDatePickerDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        onCancel?.invoke()
                        subject.onNext(FolderLinksViewModel.Intent2.RetrieveFolderLink(folderId))
                    }
                }
        )

        // Days earlier than 24 hours from now cannot be picked, so the span computed above is at
        // least about one day.
        mDatePickerDialog.datePicker.minDate = System.currentTimeMillis() + MILLIS_IN_AN_HOUR * 24

        mDatePickerDialog.show()
    }

    private fun setExpiration(expirationTime: Long) {
        this.expirationTime = expirationTime
        // The view model receives whole minutes, truncated. Continuing the example above,
        // 172,800,000 ms / 1000 / 60 gives 2880; 0 stays 0.
        subject.onNext(Intent2.SetExpiration(folderId, expirationTime / 1000 / 60))
    }

    /**
     * A feature counts only when it is present and its status is ACTIVE; a missing feature, or one
     * in any other status, gives false.
     */
    private fun hasFeature(featureName: UserFeature): Boolean {
        var hasFeature = false
        val feature = userFeatureRepository.findFeature(featureName)
        if (feature.isPresent) {
            if (feature.get().status == Feature.Status.ACTIVE) {
                hasFeature = true
            }
        }

        return hasFeature
    }

    /**
     * Each save effect picks its toast from the value echoed back: an empty password means
     * removed, 0 expiration days means removed, and false collaboration means disabled.
     */
    fun handleEvent(event: Effect) {
        when (event) {
            is Effect.SavePassword -> {
                if (event.password.isEmpty()) {
                    Toast.makeText(activity,
                            R.string.link_permissions_removed_password, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(activity,
                            R.string.link_permissions_setpassword_completed, Toast.LENGTH_LONG).show()
                }
            }
            is Effect.SaveExpirationDays -> {
                if (event.expirationDays == 0L) {
                    Toast.makeText(activity,
                            R.string.link_permissions_expiration_removed, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(activity,
                        R.string.link_permissions_setexpiration_completed, Toast.LENGTH_LONG).show()
                }
            }
            is Effect.SaveMSOfficeCollaboration -> {
                if (event.enabled) {
                    Toast.makeText(activity,
                            R.string.link_permissions_setmsoffice_enable_completed,
                            Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(activity,
                            R.string.link_permissions_setmsoffice_disable_completed,
                            Toast.LENGTH_LONG).show()
                }
            }
            is Effect.ShareLink -> {
                // Finishing the activity right after sharing ends this screen, so the ShareFolder
                // flow from the save item is one-shot.
                ShareHelper().share(activity, event.link)
                activity?.finish()
            }
            else -> {
                // Link lists and errors are shown through the view state.
            }
        }
    }

    fun showViewState(viewState: ViewState) {
        // The flag is raised so that the isChecked assignments below are skipped by the switch
        // listeners. The finally block clears it even if rendering throws, since otherwise every
        // later user toggle would be ignored.
        isUpdating = true
        try {
            requireView().findViewById<View>(R.id.folder_links_progress).visibility = if (viewState.isLoading) View.VISIBLE else View.GONE
            // Only the link whose folderid string equals folderId updates the controls. If none
            // matches, the switches and subtitles keep whatever they showed before.
            for (link in viewState.sharedFolderLinks) {
                if (link.folderid.toString() == folderId) {
                    // expires is read as minutes from now. For example, 2880 gives 172,800,000 ms,
                    // so the date is two days ahead and is formatted with day, month name and
                    // year. The "today" text is chosen only when the day-of-year of the expiry
                    // equals today's.
                    if (link.expires > 0) {
                        val millisUntilExpired = TimeUnit.MINUTES.toMillis(link.expires)
                        val date = Date(millisUntilExpired + System.currentTimeMillis())
                        expirationTime = date.time
                        val today = Calendar.getInstance()
                        val dayOfYearToday = today[Calendar.DAY_OF_YEAR]
                        today.time = date
                        if (dayOfYearToday == today[Calendar.DAY_OF_YEAR]) {
                            expirationSubtitle.text = getString(R.string.link_permissions_expiration_today)
                        } else {
                            val formatter = SimpleDateFormat("dd MMMM yyyy")
                            expirationSubtitle.text = formatter.format(date)
                        }
                        expirationSwitch.isChecked = true
                    } else {
                        expirationSubtitle.text = getString(R.string.link_permissions_expiration_off)
                        expirationSwitch.isChecked = false
                    }
                    if (link.password) {
                        passwordSubtitle.text = getString(R.string.link_permissions_password_enabled)
                        passwordSwitch.isChecked = true
                    } else {
                        passwordSubtitle.text = getString(R.string.link_permissions_password_disabled)
                        passwordSwitch.isChecked = false
                    }
                    if (link.allowchanges) {
                        msOfficeCollaborationSubtitle.text = getString(R.string.link_permissions_msoffice_enabled)
                        msOfficeCollaborationSwitch.isChecked = true
                    } else {
                        msOfficeCollaborationSubtitle.text = getString(R.string.link_permissions_msoffice_disabled)
                        msOfficeCollaborationSwitch.isChecked = false
                    }
                }
            }
        } finally {
            // Reset here rather than after the loop so that an exception from requireView or
            // getString cannot leave listeners muted.
            isUpdating = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Multiplied by 24 throughout to get one day, 86,400,000 ms.
         */
        private const val MILLIS_IN_AN_HOUR = 3600000L
    }
}
