/*
 * Builds the view state stream for the email invitation. When the server offers email validation,
 * it waits out the delay since the last authentication and then subscribes to the email list. Each
 * list becomes an invitation-needed flag through EmailValidation, and that flag is wrapped in a
 * view state. Otherwise the stream emits one hidden state.
 */
package app.email.invitation

import app.store.Store
import com.gallavio.client.controller.FeaturesHelper
import com.gallavio.client.controller.ServerCaps
import com.gallavio.profile.model.Email
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.max

class EmailInvitationViewModel(
        private val emailObservable: Observable<List<Email>>,
        private val customization: EmailValidationStatusSource,
        private val featuresHelper: FeaturesHelper,
        private val store: Store) {

    fun observeViewState(): Observable<EmailInvitationViewState> =
            if (featuresHelper.checkFeature(ServerCaps.Feature.EMAIL_VALIDATION)) {
                // The delay is computed once, when this method is called, not on each
                // subscription; with no stored timestamp the timer fires immediately.
                Observable.timer(remainingAuthDelay(), TimeUnit.MILLISECONDS)
                        .flatMap { emailObservable }
                        .observeOn(Schedulers.io())
                        .compose(EmailValidation.createValidationTransformer(customization))
                        .map(EmailInvitationViewModel.ViewStateMapper)
                        .distinctUntilChanged()
                        .observeOn(AndroidSchedulers.mainThread())
            } else {
                // Emitted once, after which the stream completes.
                Observable.just(EmailInvitationViewState(visible = false))
            }

    // Milliseconds left until the configured number of minutes has passed since the last authentication.
    private fun remainingAuthDelay(): Long {
        val lastAuthTimestampValue = store.getOptional("STORE_KEY_LAST_AUTH_TIMESTAMP", Long::class.java)
        return if (lastAuthTimestampValue.isPresent) {
            // Example: last auth at 1,000,000 ms, delay 5 minutes (300,000 ms), now 1,200,000 ms
            // gives 100,000 ms; a time already past clamps to 0.
            max(lastAuthTimestampValue.get() + TimeUnit.MINUTES.toMillis(customization.delayMinutes.toLong()) - System.currentTimeMillis(), 0L)
        } else {
            0L
        }
    }

    object ViewStateMapper : Function<Boolean, EmailInvitationViewState> {
        override fun apply(needInvitation: Boolean): EmailInvitationViewState = EmailInvitationViewState(needInvitation)
    }

}
