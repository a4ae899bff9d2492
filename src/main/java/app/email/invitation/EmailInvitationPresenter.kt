package app.email.invitation

import android.accounts.AccountManager
import bd.com.robi.mydrive.R
import app.emailvalidation.EmailValidationAction
import app.emailvalidation.EmailValidationMessage
import app.emailvalidation.EmailValidationResult
import app.emailvalidation.EmailValidationUseCase
import app.messages.MessageResolver
import app.state.StateFlags
import com.gallavio.dal.email.EmailRepository
import com.gallavio.profile.model.Email
import com.gallavio.sapi.SAPIException
import com.gallavio.util.mvi.MviViewModel
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableTransformer

/**
 * Presents the email invitation card: its view state is built from the user's emails and from
 * the results of the email validation actions.
 */
class EmailInvitationPresenter constructor(
    private val emailRepository: EmailRepository,
    private val localization: MessageResolver,
    private val actionProcessor: EmailValidationUseCase,
    private val accountManager: AccountManager,
    private val permissionsCheck: StateFlags
) :
    MviViewModel<EmailInvitationEvent, EmailInvitationViewState, EmailValidationAction, EmailValidationResult,
            EmailValidationMessage>() {

    /**
     * This is the unique source of truth for all the state that can change in our email validation
     * cycle.
     */
    sealed class InternalState {

        //No internal state yet. Emails haven't been loaded yet (or any other similar edge case).
        object IdleState : InternalState()

        //The internal business "known" state of our component
        data class RealState(
            val emails: List<Email>,
            val loading: Boolean = false,
            val errorCode: String? = null
        ) : InternalState() {

            /**
             * Adding an address that is not yet in the list replaces the current pending email, so
             * at most one new pending entry is kept; an existing address is swapped in place,
             * keeping list order and size.
             */
            fun withEmailUpdated(email: Email): RealState {
                val isNew = emails.firstOrNull { it.address == email.address } == null
                val newEmailList = if (isNew) {
                    val emails = emails.toMutableList()
                    // Only the first VALIDATING or NOT_YET_VALIDATED email is removed; any further
                    // pending emails stay in the list.
                    val pendingEmail = PendingEmailFinder.findPendingEmail(emails)
                    pendingEmail?.let { emails.remove(pendingEmail) }
                    emails.add(email)
                    copy(emails = emails.toList())
                } else {
                    val newEmails = emails.map { if (it.address == email.address) email else it }
                    copy(emails = newEmails)
                }
                return newEmailList
            }

            companion object {
                /**
                 * Starting point when a result arrives before any state exists, so reductions
                 * never run against IdleState.
                 */
                fun createEmpty(): RealState = RealState(emptyList())
            }
        }
    }

    /**
     * Accumulates the last known unique state [InternalState] and reduces it to the next state.
     */
    override fun createTransformer(): ObservableTransformer<EmailValidationResult, EmailInvitationViewState> {
        // The scan seed is IdleState, which toViewState maps to an empty Maybe, so nothing is
        // emitted for the seed and the view is only driven by reduced results.
        return ObservableTransformer { resultsStream ->
            resultsStream.scan(createIdleState()) { internalState, result ->
                reduceInternalState(result, internalState)
            }.flatMapMaybe { toViewState(it) }
        }
    }

    /**
     * The external intent provider for any the interaction.
     *
     * It also forwards the email updates pushed by the repository.
     */
    override fun bindIntents(intents: Observable<EmailInvitationEvent>, callback: (() -> Unit)?) {
        // Repository pushes enter as EmailsUpdated intents, so they go through the same action and
        // result pipeline as user events.
        val repositoryEvents = emailRepository.observeEmails().map(EmailsToUpdatedEventMapper)
        val intentsWithRepositoryEvents = intents.mergeWith(repositoryEvents)
        super.bindIntents(intentsWithRepositoryEvents, callback)
    }

    /**
     * Converts external intents/actions into the actions to be performed as a result of such
     * intent.
     */
    override fun createActions(
        intent: EmailInvitationEvent,
        currentViewState: EmailInvitationViewState
    ): Observable<EmailValidationAction> {
        return when (intent) {
            is EmailInvitationEvent.Idle ->
                Observable.just(EmailValidationAction.RefreshView)
            is EmailInvitationEvent.EmailsUpdated ->
                Observable.just(EmailValidationAction.EmailsUpdated(intent.emails))
            is EmailInvitationEvent.Dismiss ->
                Observable.just(EmailValidationAction.SendValidationEmail)
            is EmailInvitationEvent.SaveEmail ->
                Observable.just(EmailValidationAction.SaveEmail(intent.email))
        }
    }

    /**
     * We reduce the actions to results
     */
    override fun performLoad(action: EmailValidationAction): Observable<EmailValidationResult> {
        return when (action) {
            is EmailValidationAction.RefreshView ->
                actionProcessor.refreshEmails()
            is EmailValidationAction.EmailsUpdated ->
                actionProcessor.updateEmails(action)
            is EmailValidationAction.SaveEmail ->
                actionProcessor.saveEmail(action)
            is EmailValidationAction.SendValidationEmail ->
                actionProcessor.resendValidationEmail()
        }
    }

    /**
     * The returned value is always the default view state; the visible state comes only from
     * createTransformer's internal scan.
     */
    override fun reduce(
        result: EmailValidationResult,
        currentViewState: EmailInvitationViewState
    ): EmailInvitationViewState {
        // The real view state is going to be reduced from a separate internal channel
        return initialState()
    }

    override fun initialState(): EmailInvitationViewState = EmailInvitationViewState()

    /**
     * SAPIException keeps its server code for a coded message lookup; every other throwable
     * collapses into UnknownError.
     */
    override fun mapError(throwable: Throwable): EmailValidationResult {
        return if (throwable is SAPIException) {
            EmailValidationResult.ErrorResult.CodedError(throwable.code)
        } else {
            EmailValidationResult.ErrorResult.UnknownError
        }
    }

    /**
     * Results with no user-facing message, such as RefreshResult and ValidationOk, map to null.
     */
    override fun mapEvent(result: EmailValidationResult): EmailValidationMessage? {
        return when (result) {
            is EmailValidationResult.ErrorResult.CodedError -> {
                buildErrorMessage(result.code)
            }
            is EmailValidationResult.ErrorResult.UnknownError -> {
                buildGenericErrorMessage()
            }
            is EmailValidationResult.EmailValidationSent -> {
                buildJustSentText(result.email.address)
            }
            is EmailValidationResult.EmailUpdated -> {
                buildEmailUpdatedText(result.email.address)
            }
            else -> null
        }
    }

    private fun createIdleState(): InternalState {
        return InternalState.IdleState
    }

    /**
     * Reduces a result into the next internal state, starting from an empty real state when
     * nothing has been loaded yet.
     */
    private fun reduceInternalState(
        result: EmailValidationResult,
        internalState: InternalState
    ): InternalState {
        // Any non-real state is treated as an empty email list, so the first result always yields
        // a RealState.
        return if (internalState is InternalState.RealState) {
            reduceRealState(internalState, result)
        } else {
            reduceRealState(InternalState.RealState.createEmpty(), result)
        }
    }

    private fun reduceRealState(
        state: InternalState.RealState,
        result: EmailValidationResult
    ): InternalState.RealState {
        // Every result clears the previous loading flag and error, so an error or spinner lasts
        // for a single result unless set again.
        val newState: InternalState.RealState = state.copy(loading = false, errorCode = null)
        return when (result) {
            is EmailValidationResult.RefreshResult -> {
                // A refresh replaces the whole list and drops any loading or error flag.
                InternalState.RealState(result.emails, false, null)
            }
            is EmailValidationResult.EmailUpdated -> {
                newState.withEmailUpdated(result.email)
            }
            is EmailValidationResult.ValidationOk -> {
                // ValidationOk is the only result that turns loading on; the next result turns it
                // off.
                newState.copy(loading = true)
            }
            is EmailValidationResult.ErrorResult.CodedError -> {
                newState.copy(errorCode = result.code)
            }
            is EmailValidationResult.ErrorResult.UnknownError -> {
                // "generic" matches the code used by buildGenericErrorMessage, so both error paths
                // resolve the same localized key.
                newState.copy(errorCode = "generic")
            }
            is EmailValidationResult.EmailValidationSent -> {
                newState.withEmailUpdated(result.email)
            }
        }
    }

    /**
     * It is here where we reduce our internal state into the visible state that is handed off the
     * view itself.
     */
    private fun toViewState(state: InternalState): Maybe<EmailInvitationViewState> {
        // An empty list shows the save form; otherwise the first pending email picks the card, and
        // a list with no pending email emits nothing.
        return if (state is InternalState.RealState) {
            if (state.emails.isEmpty()) {
                buildNoEmailsState(state.loading)
            } else {
                // Take the pending email clue from the emails (if any)
                val pending = PendingEmailFinder.findPendingEmail(state.emails)
                pending?.let {
                    when (it.status) {
                        Email.Status.VALIDATING -> buildValidatingState(it.address, state.loading)
                        Email.Status.NOT_YET_VALIDATED -> buildNotYetValidatedState(
                            it.address,
                            state.loading
                        )
                        else -> noViewState()
                    }
                } ?: noViewState()
            }
        } else {
            // Completes without a value, so the idle seed produces no view update.
            Maybe.empty() // Just a No-Op
        }
    }

    private fun noViewState(): Maybe<EmailInvitationViewState> {
        // never() rather than empty(): flatMapMaybe drops it either way, but this inner source
        // never completes, leaving the card showing its last state.
        return Maybe.never()
    }

    /**
     * Accounts are read only when the contacts permission is granted; otherwise the list is empty
     * and no account lookup happens.
     */
    private fun getGoogleAccountNames(): List<String> =
        if (permissionsCheck.hasContactsPermission()) accountManager.getAccountsByType("com.google").map { it.name }
        else emptyList()

    /**
     * Empty string when no Google account is available, which leaves the suggested address blank.
     */
    private fun getFirstAccountName(): String = getGoogleAccountNames().firstOrNull() ?: ""

    private fun buildGenericErrorMessage(): EmailValidationMessage.ErrorMessage {
        val lookup = localization.getErrorMessage("generic", "emailvalidation")
        return EmailValidationMessage.ErrorMessage(lookup)
    }

    private fun buildErrorMessage(errorCode: String): EmailValidationMessage.ErrorMessage {
        val lookup = localization.getErrorMessage(errorCode, "emailvalidation")
        return EmailValidationMessage.ErrorMessage(lookup)
    }

    private fun buildJustSentText(email: String): EmailValidationMessage.ValidationEmailSent {
        val text = localization.lookup("email_validation_event_email_just_sent")
        // The localized text carries a literal ${EMAIL} placeholder; the backslash keeps Kotlin
        // from treating it as a string template.
        val replaced = text.replace("\${EMAIL}", email)
        return EmailValidationMessage.ValidationEmailSent(replaced)
    }

    private fun buildEmailUpdatedText(email: String): EmailValidationMessage.EmailUpdatedMessage {
        val text = localization.lookup("email_validation_event_email_updated")
        val replaced = text.replace("\${EMAIL}", email)
        return EmailValidationMessage.EmailUpdatedMessage(replaced)
    }

    private fun buildNoEmailsState(loading: Boolean): Maybe<EmailInvitationViewState> {
        val title = localization.lookup("email_invitation_title_no_emails")
        val text = localization.lookup("email_invitation_main_text_no_emails")
        // Prefills the save form with the first Google account name, if any.
        val firstAccountName = getFirstAccountName()
        return Maybe.just(
            EmailInvitationViewState(
                R.drawable.card_email,
                title,
                text,
                emailAddress = firstAccountName,
                saveLayoutVisible = true,
                loading = loading
            )
        )
    }

    private fun buildValidatingState(
        email: String,
        loading: Boolean
    ): Maybe<EmailInvitationViewState> {
        val title = localization.lookup("email_invitation_title_validating")
        val text = localization.lookup("email_invitation_main_text_validating")
        val mainText = text.replace("\${EMAIL}", email)
        val verifyText = localization.lookup("email_invitation_verify_button_text_validating")
        return Maybe.just(
            EmailInvitationViewState(
                R.drawable.card_email_sent,
                title,
                mainText,
                email,
                verifyLayoutVisible = true,
                verifyButtonText = verifyText,
                loading = loading
            )
        )
    }

    private fun buildNotYetValidatedState(
        email: String,
        loading: Boolean
    ): Maybe<EmailInvitationViewState> {
        val title = localization.lookup("email_invitation_title_not_yet_validated")
        val lookup = localization.lookup("email_invitation_main_text_not_yet_validated")
        val mainText = lookup.replace("\${EMAIL}", email)
        val verifyText = localization.lookup("email_invitation_verify_button_text_not_yet_validated")
        return Maybe.just(
            EmailInvitationViewState(
                R.drawable.card_email,
                title,
                mainText,
                email,
                verifyLayoutVisible = true,
                verifyButtonText = verifyText,
                loading = loading
            )
        )
    }
}
