/*
 * Turns email validation requests into streams of EmailValidationResult values. Operations that
 * write through the repository first emit ValidationOk and then the repository's result mapped
 * into a result type, with the repository work subscribed on an io thread. The private mapper
 * objects hold no state, so one instance serves every call.
 */
package app.emailvalidation

import app.emailvalidation.EmailValidationAction.EmailsUpdated
import app.emailvalidation.EmailValidationAction.SaveEmail
import app.emailvalidation.EmailValidationResult.EmailUpdated
import app.emailvalidation.EmailValidationResult.EmailValidationSent
import app.emailvalidation.EmailValidationResult.RefreshResult
import app.emailvalidation.EmailValidationResult.ValidationOk
import com.gallavio.dal.email.UserEmailRepository
import com.gallavio.profile.model.Email
import com.gallavio.util.observableOf
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

class EmailValidationUseCase(private val userEmailRepository: UserEmailRepository) {

    private object RefreshResultMapper : Function<List<Email>, EmailValidationResult> {

        override fun apply(t: List<Email>): RefreshResult {
            return RefreshResult(t)
        }
    }

    private object EmailUpdatedMapper : Function<Email, EmailUpdated> {
        override fun apply(t: Email): EmailUpdated = EmailUpdated(t)
    }

    private object EmailValidationSentMapper : Function<Email, EmailValidationSent> {
        override fun apply(t: Email): EmailValidationSent = EmailValidationSent(t)
    }

    fun refreshEmails(): Observable<EmailValidationResult> {
        // Each list getEmails emits becomes a RefreshResult; with no observeOn, results arrive on
        // whatever thread the repository emits on.
        return userEmailRepository.getEmails().subscribeOn(Schedulers.io()).map(RefreshResultMapper)
    }

    fun resendValidationEmail(): Observable<EmailValidationResult> {
        // concatWith subscribes to sendValidationEmail only after the first source completes, so
        // subscribers see ValidationOk before any sent email or error.
        return observableOf<EmailValidationResult>(ValidationOk).concatWith(
            userEmailRepository.sendValidationEmail().subscribeOn(Schedulers.io())
                .map(EmailValidationSentMapper)
        )
    }

    fun updateEmails(action: EmailsUpdated): Observable<EmailValidationResult> {
        // No repository call here: the list carried by the action is wrapped and emitted
        // unchanged.
        return observableOf<EmailValidationResult>(RefreshResult(action.emails))
    }

    fun saveEmail(action: SaveEmail): Observable<EmailValidationResult> {
        return observableOf<EmailValidationResult>(ValidationOk).concatWith(
            userEmailRepository.saveEmail(action.email).subscribeOn(Schedulers.io())
                .map(EmailUpdatedMapper)
        )
    }
}
