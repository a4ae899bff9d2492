/*
 * Shows the email-validation screen and turns user actions into intents for an MVI view model. On
 * each start, a fresh PublishSubject is created and the view model is fetched from
 * ViewModelProviders; its factory builds it from a user-email repository and use case only when
 * none is stored yet. States are drawn by render, and one-off events appear as long toasts, both
 * on the main thread. Send clicks become SendValidationEmail intents, and change clicks open an
 * input dialog whose accepted text becomes SaveEmail. Every resume pushes RefreshView into the
 * subject that onStart created.
 */
package com.gallavio.ui.emailvalidation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProviders
import app.di.ServiceFactory as CompositionRoot
import app.emailvalidation.EmailValidationMessage as EmailValidationEvent
import app.emailvalidation.EmailValidationUseCase
import app.emailvalidation2.EmailValidationIntent
import app.emailvalidation2.EmailValidationViewModel
import app.emailvalidation2.EmailValidationViewState
import app.messages.MessageResolver
import bd.com.robi.mydrive.R
import com.gallavio.android.activities.BaseFragment
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.platform.DialogManager
import com.gallavio.util.StringUtils
import com.gallavio.util.mvi.ViewModelFactories
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

class EmailValidationFragment : BaseFragment() {
    // The views of R.layout.fra_email_validation, looked up in the fragment's view; null while there is none.
    private val email_validation_card: View? get() = view?.findViewById(R.id.email_validation_card)
    private val email_validation_icon: ImageView? get() = view?.findViewById(R.id.email_validation_icon)
    private val email_validation_text: TextView? get() = view?.findViewById(R.id.email_validation_text)
    private val email_validation_main_email_text: TextView? get() = view?.findViewById(R.id.email_validation_main_email_text)
    private val email_validation_send_email_button: Button? get() = view?.findViewById(R.id.email_validation_send_email_button)
    private val btn_change_email_address: Button? get() = view?.findViewById(R.id.btn_change_email_address)
    private val email_validation_progress: ContentLoadingProgressBar? get() = view?.findViewById(R.id.email_validation_progress)

    /**
     * Replaced by a new subject on every onStart; the click streams, the dialog callback and
     * onResume all push into whichever subject is current, so reading it before the first onStart
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var intentSubject: PublishSubject<EmailValidationIntent>

    private val localization: MessageResolver by lazy {
        CompositionRoot.getDispatcher()
    }
    private val displayManager: ScreenNavigator by lazy {
        CompositionRoot.getDisplayManager()
    }

    private val dialogManager: DialogManager by lazy {
        CompositionRoot.getDialogManager()
    }

    /**
     * Shared gate for both button click streams; a click for which it returns false is dropped and
     * produces nothing.
     */
    private fun isSendAllowed(): Boolean = displayManager.checkConnectedOrToast()

    // Handles the address typed in the change-email dialog
    private val emailInputListener = object : DialogManager.TextInputCallback {
        override fun accept(value: String) {
            if (value.isValidEmail()) {
                intentSubject.onNext(EmailValidationIntent.SaveEmail(value.trim()))
            } else if (value.isBlank()) {
                displayManager.showLongToast(localization.lookup("common_empty_email_address"))
            } else {
                displayManager.showLongToast(localization.lookup("common_invalid_email_address"))
            }
        }
    }

    private fun showChangeEmailDialog() {
        // Opens the dialog with an empty initial text; only the OK path reaches
        // emailInputListener, and no cancel callback is given.
        dialogManager.showInputDialog(
            activity,
            getDialogTitle(localization),
            "",
            false,
            getDialogOkLabel(localization),
            emailInputListener,
            getCancelLabel(localization),
            null
        )
    }

    private fun getDialogTitle(resolver: MessageResolver) = resolver.lookup("insert_email_dialog_title")

    private fun getDialogOkLabel(resolver: MessageResolver) = resolver.lookup("insert_email_dialog_ok")

    private fun getCancelLabel(resolver: MessageResolver) = resolver.lookup("insert_email_dialog_cancel")

    private fun showToast(message: String?) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Trims before checking, so surrounding spaces alone never make an address invalid, matching
     * the trimmed value that is later saved.
     */
    private fun String.isValidEmail(): Boolean {
        return StringUtils.isValidEmail(trim())
    }

    /**
     * Every event kind shows its message the same way, as a long toast; only the message text
     * differs.
     */
    private fun renderEvents(event: EmailValidationEvent) = when (event) {
        is EmailValidationEvent.ValidationEmailSent -> {
            showToast(event.message)
        }
        is EmailValidationEvent.EmailUpdatedMessage -> {
            showToast(event.message)
        }
        is EmailValidationEvent.ErrorMessage ->
            showToast(event.message)
    }

    /**
     * Each view comes from a getter that returns null without a fragment view, so a state arriving
     * then changes nothing. The card and the send button share the sendEmailButtonVisible flag, so
     * both show or both disappear. A null icon leaves the previous image in place.
     */
    private fun render(viewState: EmailValidationViewState) {

        email_validation_progress?.apply {
            if (viewState.loading) show() else hide()
        }

        email_validation_text?.apply {
            setText(viewState.message)
        }
        email_validation_main_email_text?.apply {
            setText(viewState.mainEmailText)
        }
        email_validation_send_email_button?.apply {
            visibility = if (viewState.sendEmailButtonVisible) View.VISIBLE else View.GONE
        }
        email_validation_send_email_button?.apply {
            setText(viewState.sendEmailButtonText)
        }

        email_validation_card?.apply {
            visibility = if (!viewState.sendEmailButtonVisible) View.GONE else View.VISIBLE
        }
        viewState.icon?.let {
            email_validation_icon?.apply {
                setImageResource(it)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fra_email_validation, container, false)


    override fun onResume() {
        super.onResume()
        // Requests fresh data each time the screen returns to the foreground; onStart always runs
        // before onResume, so the subject exists here.
        intentSubject.onNext(EmailValidationIntent.RefreshView)
    }

    override fun onStart() {
        super.onStart()
        // Created before the subscriptions and bindIntents below, so the view model and both click
        // streams attach to the same new subject.
        intentSubject = PublishSubject.create()
        val viewModel =
            ViewModelProviders.of(
                this,
                ViewModelFactories.createFactory {
                    val userEmailRepository = CompositionRoot.createUserEmailRepository(
                        context
                    )
                    val useCase = EmailValidationUseCase(userEmailRepository)
                    EmailValidationViewModel(userEmailRepository, localization, useCase)
                }
            ).get(EmailValidationViewModel::class.java)

        // The switch to the main thread is needed because render and showToast touch views; both
        // subscriptions are kept in lifecycleDisposables.
        lifecycleDisposables.add(viewModel.states.observeOn(AndroidSchedulers.mainThread()).subscribe(::render))
        lifecycleDisposables.add(viewModel.events.observeOn(AndroidSchedulers.mainThread()).subscribe(::renderEvents))


        // A click that passes the gate is mapped to SendValidationEmail and forwarded straight
        // into the subject.
        email_validation_send_email_button?.let {
            RxView.clicks(it)
                .filter { isSendAllowed() }
                .map { EmailValidationIntent.SendValidationEmail }
                .subscribe(intentSubject)
        }

        // This click sends no intent itself; the SaveEmail intent comes later, from
        // emailInputListener, once the dialog returns a valid address.
        btn_change_email_address?.let {
            RxView.clicks(it)
                .filter { isSendAllowed() }
                .subscribe { showChangeEmailDialog() }
        }

        // Gives the view model the subject as its intent stream, with an empty callback.
        viewModel.bindIntents(intentSubject) { }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
