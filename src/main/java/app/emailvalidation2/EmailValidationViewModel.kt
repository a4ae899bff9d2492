/*
 * Drives the email-validation screen as an MVI view model. UI intents are merged with the
 * repository's email stream and turned one-to-one into actions. The use case runs each action and
 * returns a stream of results. Results are folded by scan into an InnerViewModel holding the email
 * list, a loading flag and an error code. That state is then projected into an
 * EmailValidationViewState with localized text, an icon and button visibility, while selected
 * results also become one-off messages and thrown errors become error results.
 */
package app.emailvalidation2

import app.emailvalidation.EmailValidationAction.SendValidationEmail
import app.emailvalidation.EmailValidationAction.RefreshView
import app.emailvalidation.EmailValidationMessage.ErrorMessage
import app.emailvalidation.EmailValidationMessage.EmailUpdatedMessage
import app.emailvalidation.EmailValidationAction
import app.emailvalidation.EmailValidationMessage
import app.emailvalidation.EmailValidationResult
import app.emailvalidation.EmailValidationUseCase
import app.messages.MessageResolver
import bd.com.robi.mydrive.R
import com.gallavio.dal.email.UserEmailRepository
import com.gallavio.profile.model.Email
import com.gallavio.sapi.SAPIException
import com.gallavio.util.mvi.MviViewModel
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

class EmailValidationViewModel(
    private val userEmailRepository: UserEmailRepository,
    private val localization: MessageResolver,
    private val actionProcessor: EmailValidationUseCase
) : MviViewModel<EmailValidationIntent, EmailValidationViewState, EmailValidationAction, EmailValidationResult, EmailValidationMessage>() {

    companion object {
        /**
         * Context key passed with every error code to getErrorMessage, so coded and generic error
         * messages resolve within the same context.
         */
        private val emailValidationContext = "emailvalidation"
    }

    /**
     * Merges the repository's email stream into the UI intents before the base class receives
     * them, so external email changes arrive as EmailsUpdated intents and travel the same path as
     * user actions.
     */
    override fun bindIntents(intents: Observable<EmailValidationIntent>, onComplete: (() -> Unit)?) {
        val allIntents = intents.mergeWith(
            userEmailRepository.observeEmails().map(EmailValidationIntent::EmailsUpdated)
        )

        super.bindIntents(allIntents, onComplete)
    }

    /**
     * Scan is seeded with the empty default state and emits that seed first, so subscribers see an
     * empty view state before any result arrives; each later result produces a new internal state
     * that is mapped to a view state.
     */
    override fun createTransformer() = object : ObservableTransformer<EmailValidationResult, EmailValidationViewState> {
        override fun apply(upstream: Observable<EmailValidationResult>): ObservableSource<EmailValidationViewState> {
            return upstream
                .scan(getDefaultState()) { internalState, result ->
                    reduceState(result, internalState)
                }
                .map(::viewStateOf)
        }
    }

    /**
     * Internal state accumulated by the scan; toViewState reads only emails and loading when
     * building what the screen shows.
     */
    data class InnerViewModel (
        val emails: List<Email>,
        val loading: Boolean = false,
        val errorCode: String? = null
    ) {
        /**
         * Swaps in the new email for every entry with the same address and keeps list order; with
         * no match the list comes back unchanged, which is why updateEmail checks isEmailMissing
         * first.
         */
        fun replaceEmail(email: Email) =
            emails.map { if (it.address == email.address) email else it }
                .let { copy(emails = it) }

        fun isEmailMissing(email: Email) =
            emails.none { it.address == email.address }

        /**
         * Appends at the end, and since toViewState shows the last non-principal email, a newly
         * added non-principal address becomes the one displayed.
         */
        fun addEmail(email: Email) = copy(emails = emails + email)

        companion object {
            fun getDefault() = InnerViewModel(emptyList(), false, null)
        }
    }

    override fun initialState() = EmailValidationViewState.getDefault()

    override fun reduce(
        result: EmailValidationResult,
        currentViewState: EmailValidationViewState
    ) = initialState()

    /**
     * Each intent maps to exactly one action of the same meaning; the current view state does not
     * affect the choice.
     */
    override fun createActions(
            intent: EmailValidationIntent,
            currentViewState: EmailValidationViewState
        ): Observable<EmailValidationAction> =
        when (intent) {
            is EmailValidationIntent.RefreshView -> Observable.just(EmailValidationAction.RefreshView)
            is EmailValidationIntent.EmailsUpdated -> Observable.just(EmailValidationAction.EmailsUpdated(intent.emails))
            is EmailValidationIntent.SendValidationEmail -> Observable.just(EmailValidationAction.SendValidationEmail)
            is EmailValidationIntent.SaveEmail -> Observable.just(EmailValidationAction.SaveEmail(intent.email))
        }


    /**
     * Delegates every action to the use case, whose result stream is what the transformer later
     * folds.
     */
    override fun performLoad(action: EmailValidationAction): Observable<EmailValidationResult> =
        when (action) {
            is EmailValidationAction.RefreshView -> actionProcessor.refreshEmails()
            is EmailValidationAction.EmailsUpdated -> actionProcessor.updateEmails(action)
            is EmailValidationAction.SaveEmail -> actionProcessor.saveEmail(action)
            is EmailValidationAction.SendValidationEmail -> actionProcessor.resendValidationEmail()
        }

    /**
     * A SAPIException keeps its code as a CodedError; any other throwable becomes UnknownError,
     * which reduceState stores as the code "generic".
     */
    override fun mapError(throwable: Throwable): EmailValidationResult =
        if (throwable is SAPIException) {
            EmailValidationResult.ErrorResult.CodedError(throwable.code)
        }else{
            EmailValidationResult.ErrorResult.UnknownError
        }

    /**
     * Only sent, updated and error results raise a one-off message; RefreshResult and ValidationOk
     * return null and only change state.
     */
    override fun mapEvent(result: EmailValidationResult): EmailValidationMessage? = when (result) {
        is EmailValidationResult.EmailValidationSent -> justSentEvent(result.email.address)
        is EmailValidationResult.EmailUpdated -> emailUpdatedEvent(result.email.address)
        is EmailValidationResult.ErrorResult.CodedError -> errorEvent(result.code)
        is EmailValidationResult.ErrorResult.UnknownError -> genericErrorEvent()
        else -> null
    }

    /**
     * Starts from a copy with loading and errorCode cleared, so either lasts only until the next
     * result. A RefreshResult replaces the whole list, and only ValidationOk sets loading back to
     * true.
     */
    fun reduceState(result: EmailValidationResult, currentState: InnerViewModel) =
        currentState.copy(loading = false, errorCode = null).let { currentState ->
            when (result) {
                // Refresh
                is EmailValidationResult.RefreshResult -> InnerViewModel(result.emails)
                is EmailValidationResult.EmailUpdated -> currentState.updateEmail(result.email)
                is EmailValidationResult.EmailValidationSent -> currentState.updateEmail(result.email)
                is EmailValidationResult.ValidationOk -> currentState.copy(loading = true)
                // Errors
                is EmailValidationResult.ErrorResult.CodedError -> currentState.copy(errorCode = result.code)
                is EmailValidationResult.ErrorResult.UnknownError -> currentState.copy(errorCode = "generic")
            }
        }

    private fun viewStateOf(state: InnerViewModel) = state.toViewState()

    // With several emails, the principal address is shown together with the state of the last non-principal one.
    fun InnerViewModel.toViewState() = when {
        // With no emails the blank default view state is used, and only loading is copied onto it
        // afterwards.
        emails.isEmpty() -> EmailValidationViewState.getDefault()
        emails.size == 1 -> emails.single().emailViewState()
        else -> {
            // Example: with [A principal, B, C], mainEmail is A and C's state is shown with A as
            // the main text. With no principal email both picks are the last email, and with all
            // principal the first one is used for both.
            val mainEmail = emails.firstOrNull { it.principal } ?: emails.last()
            (emails.lastOrNull { !it.principal } ?: mainEmail).let { email ->
                email.emailViewState().copy(mainEmailText = mainEmail.address)
            }
        }
    }.copy(loading = loading)

    private fun getDefaultState() = InnerViewModel.getDefault()

    /**
     * Matches by address: an unknown address is appended, and a known one is replaced in place.
     */
    private fun InnerViewModel.updateEmail(email: Email) =
        when (isEmailMissing(email)) {
            true -> addEmail(email)
            false -> replaceEmail(email)
        }

    /**
     * Builds the single-email view state from the email's status; loading stays false here and is
     * set afterwards by toViewState.
     */
    private fun Email.emailViewState() = EmailValidationViewState(
        mainEmailText = address,
        message = getValidationMessage(),
        sendEmailButtonVisible = needsValidation(status),
        sendEmailButtonText = toButtonText(status),
        icon = getStatusIcon(status)
    )

    /**
     * The status selects the variant of the email_validation_message text, and the literal
     * ${EMAIL} placeholder is then replaced with the address.
     */
    private fun Email.getValidationMessage() = localization.resolveWithFallback(
        "email_validation_message",
        when (status) {
            Email.Status.VALID -> "valid"
            Email.Status.VALIDATING -> "validating"
            Email.Status.INVALID -> "invalid"
            Email.Status.NOT_YET_VALIDATED -> "not_yet_validated"
        }
    ).replace("\${EMAIL}", address)

    /**
     * VALID and INVALID get an empty label, matching needsValidation, which hides the button for
     * those two statuses.
     */
    private fun toButtonText(status: Email.Status) = when (status) {
        Email.Status.NOT_YET_VALIDATED -> localization.lookup("email_validation_button_text_send_email")
        Email.Status.VALIDATING -> localization.lookup("email_validation_button_text_resend_email")
        else -> ""
    }

    /**
     * NOT_YET_VALIDATED reuses the not-valid icon, so only its message and button tell it apart
     * from INVALID.
     */
    private fun getStatusIcon(status: Email.Status): Int = when (status) {
        Email.Status.VALID -> R.drawable.ic_profile_email_valid
        Email.Status.INVALID -> R.drawable.ic_profile_email_not_valid
        Email.Status.VALIDATING -> R.drawable.ic_profile_email_validating
        Email.Status.NOT_YET_VALIDATED -> R.drawable.ic_profile_email_not_valid
    }

    /**
     * True for VALIDATING and NOT_YET_VALIDATED, the statuses whose button text offers sending or
     * resending the email.
     */
    private fun needsValidation(status: Email.Status) =
        when (status) {
            Email.Status.VALID -> false
            Email.Status.INVALID -> false
            else -> true
        }

    /**
     * Fills the ${EMAIL} placeholder of the looked-up text with the address, as emailUpdatedEvent
     * does for its own text.
     */
    private fun justSentEvent(email: String) = EmailValidationMessage.ValidationEmailSent(
        localization.lookup("email_validation_event_email_just_sent")
        .replace("\${EMAIL}", email))

    private fun emailUpdatedEvent(email: String) = EmailValidationMessage.EmailUpdatedMessage(
        localization.lookup("email_validation_event_email_updated")
        .replace("\${EMAIL}", email))

    private fun errorEvent(code: String) = EmailValidationMessage.ErrorMessage(
        localization.getErrorMessage(code, emailValidationContext))

    private fun genericErrorEvent() = EmailValidationMessage.ErrorMessage(
        localization.getErrorMessage("generic", emailValidationContext))

}
