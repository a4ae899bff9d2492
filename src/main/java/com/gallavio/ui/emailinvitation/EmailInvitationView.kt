/*
 * A FrameLayout that shows the email invitation screen and connects it to an
 * EmailInvitationPresenter built from CompositionRoot services. User actions flow as
 * EmailInvitationEvent values through intentsRelay into the presenter. The presenter's states and
 * events come back on the main thread to renderState and renderEvent. The save and change buttons
 * open an input dialog whose callback validates the address before emitting SaveEmail. The views
 * that the render methods look up exist only after bind() inflates the layout.
 */
package com.gallavio.ui.emailinvitation

import app.emailvalidation.EmailValidationMessage.ErrorMessage
import app.emailvalidation.EmailValidationMessage.EmailUpdatedMessage
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.ContentLoadingProgressBar

import bd.com.robi.mydrive.R

import app.di.ServiceFactory as CompositionRoot
import app.email.invitation.EmailInvitationEvent
import app.email.invitation.EmailInvitationPresenter
import app.email.invitation.EmailInvitationViewState
import app.emailvalidation.EmailValidationMessage
import app.emailvalidation.EmailValidationUseCase
import app.messages.MessageResolver

import com.gallavio.android.permissions.core.PermissionManager
import com.gallavio.androidsync.ViewIds.email_invitation_change_button
import com.gallavio.androidsync.ViewIds.email_invitation_icon
import com.gallavio.androidsync.ViewIds.email_invitation_layout
import com.gallavio.androidsync.ViewIds.email_invitation_main_text
import com.gallavio.androidsync.ViewIds.email_invitation_progress
import com.gallavio.androidsync.ViewIds.email_invitation_save_button
import com.gallavio.androidsync.ViewIds.email_invitation_save_email_layout
import com.gallavio.androidsync.ViewIds.email_invitation_title
import com.gallavio.androidsync.ViewIds.email_invitation_verify_button
import com.gallavio.androidsync.ViewIds.email_invitation_verify_email_layout
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.platform.DialogManager
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class EmailInvitationView(val activity: Activity): FrameLayout(activity) {

    private val disposables = CompositeDisposable()
    /**
     * Carries user intents (SaveEmail, Dismiss) to the presenter through bindIntents; as a relay
     * it has no error or completion event that could end the stream.
     */
    private val intentsRelay: PublishRelay<EmailInvitationEvent> = PublishRelay.create()

    private val emailInputListener = DialogManager.TextInputCallback { email ->
        if (email.isValidEmail()) {
            intentsRelay.accept(EmailInvitationEvent.SaveEmail(email.trim()))
            return@TextInputCallback
        }
        if (email.isBlank()) {
            displayManager.showLongToast(localization.lookup("common_empty_email_address"))
            return@TextInputCallback
        }
        displayManager.showLongToast(localization.lookup("common_invalid_email_address"))
    }

    /**
     * These services are resolved lazily from CompositionRoot on first use, so the listener above
     * can refer to them even though they are declared after it.
     */
    private val localization: MessageResolver by lazy {
        CompositionRoot.getDispatcher()
    }
    private val displayManager: ScreenNavigator by lazy {
        CompositionRoot.getDisplayManager()
    }
    private val dialogManager: DialogManager by lazy {
        CompositionRoot.getDialogManager()
    }

    fun bind(): Disposable {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with this as root attaches the layout's views to this FrameLayout, which every
        // findViewById lookup below relies on.
        layoutInflater.inflate(R.layout.vw_email_invitation, this)

        // Save and change open the same email dialog, and each click is dropped unless
        // isSubmitEnabled returns true.
        findViewById<TextView>(email_invitation_save_button)?.run {
            clicks()
                .filter { isSubmitEnabled() }
                .subscribe { showEmailDialog() }
        }
        findViewById<TextView>(email_invitation_change_button)?.run {
            clicks()
                .filter { isSubmitEnabled() }
                .subscribe { showEmailDialog() }
        }

        // The verify button sends Dismiss, not a verify action, straight into intentsRelay.
        findViewById<TextView>(email_invitation_verify_button)?.run {
            clicks()
                .filter { isSubmitEnabled() }
                .map { EmailInvitationEvent.Dismiss }
                .subscribe(intentsRelay)
        }

        createPresenter()?.apply {
            // Bind to the presenter only when it could be created
            disposables.add(states
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { renderState(it) })
            disposables.add(events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { renderEvent(it) })
            bindIntents(intentsRelay) {}
        }
        // Returned so the caller can dispose the presenter subscriptions together.
        return disposables
    }

    private fun createPresenter(): EmailInvitationPresenter? {
        // When no application context is available this returns null, bind skips all presenter
        // wiring, and nothing is ever rendered.
        val applicationContext = context?.applicationContext
        if (applicationContext != null) {
            val settingsSynchronizer = CompositionRoot.createUserEmailRepository(context)
            val emailValidationUseCase = EmailValidationUseCase(settingsSynchronizer)
            val dispatcher = CompositionRoot.getDispatcher()
            val accountManager = AccountManager.get(applicationContext)
            val permissionChecker = PermissionManager.PermissionChecker.create(applicationContext)
            // Each call builds a fresh presenter, and one repository instance is shared by the
            // presenter and the validation use case.
            return EmailInvitationPresenter(settingsSynchronizer, dispatcher, emailValidationUseCase, accountManager, permissionChecker)
        }
        return null
    }

    private fun isSubmitEnabled(): Boolean {
        // This is the filter for all three buttons, so their clicks do nothing while
        // checkConnectedOrToast returns false.
        return displayManager.checkConnectedOrToast()
    }

    private fun showEmailDialog() {
        // The dialog opens with empty prefilled text. OK goes to emailInputListener, and cancel
        // has no callback because null is passed.
        dialogManager.showInputDialog(
            activity,
            localization.lookup("insert_email_dialog_title"),
            "",
            false,
            localization.lookup("insert_email_dialog_ok"),
            emailInputListener,
            localization.lookup("insert_email_dialog_cancel"),
            null
        )
    }

    private fun renderState(state: EmailInvitationViewState) {
        // The container is always shown once any state arrives; the progress bar and layouts below
        // depend on loading.
        findViewById<LinearLayout>(email_invitation_layout)?.visibility = true.toVisibility()
        findViewById<ContentLoadingProgressBar>(email_invitation_progress)?.visibility =
            state.loading.toVisibility()
        findViewById<TextView>(email_invitation_title)?.text = state.title
        findViewById<TextView>(email_invitation_main_text)?.text = highlightText(state.mainText, state.emailAddress)
        // The save and verify layouts stay hidden while loading whatever their flags say:
        // loading=true with saveLayoutVisible=true still yields GONE.
        findViewById<LinearLayout>(email_invitation_save_email_layout)?.visibility =
            (!state.loading && state.saveLayoutVisible).toVisibility()
        findViewById<LinearLayout>(email_invitation_verify_email_layout)?.visibility =
            (!state.loading && state.verifyLayoutVisible).toVisibility()
        findViewById<TextView>(email_invitation_verify_button)?.text = state.verifyButtonText

        // The icon is set only when state.icon is non-null. A null icon leaves the previously set
        // image in place.
        state.icon?.toInt()?.let {
            findViewById<ImageView>(email_invitation_icon)?.setImageResource(it)
        }
    }

    private fun renderEvent(event: EmailValidationMessage) {
        // Each message carries its resolved text, shown as a toast.
        when (event) {
            is EmailValidationMessage.ValidationEmailSent -> showToast(event.message)
            is EmailValidationMessage.EmailUpdatedMessage -> showToast(event.message)
            is EmailValidationMessage.ErrorMessage -> showToast(event.message)
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(
            context,
            message,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden sections take no layout space.
     */
    private fun Boolean.toVisibility() = if(this) View.VISIBLE else View.GONE
}
