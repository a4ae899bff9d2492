package app.terms2

import com.gallavio.client.configuration.Configuration
import com.gallavio.termsandcondition.repository.TermsAndConditionsRepository
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

/**
 * Fake implementation of the T&C repository for old servers.
 *
 * Instead of using the server this implementation uses the local storage to store the
 * information.
 */
class LegacyTermsAndConditionsRepository(
    val configuration: Configuration,
    val handler: TermsAndConditionsHandler
) : TermsAndConditionsRepository {

    private fun isAcceptanceExpired(): Boolean {
        // 7 days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604800000.
        val termsExpiration = 7 * 24 * 60 * 60 * 1000L  // 7 days
        return System.currentTimeMillis() - configuration.termsCheckedAt > termsExpiration
    }

    private fun checkTermsAndConditions() {
        handler.checkAcceptanceStatus(false)
    }

    override fun acceptTermsAndConditions(): Completable {
        // Runs on the io scheduler; completes only if the check leaves terms accepted.
        return Completable.fromAction {
            // first save the acceptance status in conf, then call the doTACCheck() method
            // to see whether the acceptance is valid
            handler.saveAcceptanceStatus(false)
            checkTermsAndConditions()

            // Errors the Completable so callers learn the acceptance did not hold.
            if (!configuration.isTermsAccepted) {
                throw Exception("Terms and conditions not accepted")
            }
        }.subscribeOn(Schedulers.io())
    }

    override fun resetAcceptance() {
        configuration.termsCheckedAt = 0L
    }

    /**
     * Runs the check again only after the last check is older than 7 days; otherwise returns the
     * stored flag.
     */
    override fun isAccepted(): Single<Boolean> {
        return Single.fromCallable(Callable {
            if (isAcceptanceExpired()) {
                checkTermsAndConditions()
            }
            configuration.isTermsAccepted
        }).subscribeOn(Schedulers.io())
    }

}
