/*
 * Watches HTTP errors and resets terms-and-conditions acceptance in the repository when the server
 * reports that mandatory terms were not accepted, unless the configuration says a credential check
 * is pending. Nothing is watched until subscribe is called, and dispose ends the subscription it
 * holds.
 */
package app.terms

import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.HttpErrorNotifier
import com.gallavio.termsandcondition.repository.TermsAndConditionsRepository
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import com.gallavio.util.DisposableUtils.LOG_ERROR
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MissingTermsAndConditionsHandler(private val configuration: Configuration,
                                       private val termsAndConditionsRepository: TermsAndConditionsRepository,
                                       private val httpErrorExceptionObserver: HttpErrorNotifier) : Disposable {

    private val disposables: CompositeDisposable = CompositeDisposable()

    private fun resetTermsAndConditions() {
        AppLogger.info(TAG) { "Going to reset terms and conditions repository" }
        this.termsAndConditionsRepository.resetAcceptance()
    }

    /**
     * distinctUntilChanged drops an error equal to the one just before it, so a run of identical
     * errors resets only once; the pending check is read for each error, the reset runs on the io
     * scheduler, and stream failures go to LOG_ERROR.
     */
    fun subscribe() {
        disposables.add(
                httpErrorExceptionObserver.observeErrors()
                        .distinctUntilChanged()
                        .filter { it.isMandatoryTermsAndConditionNotAcceptedError() }
                        .filter { !configuration.isCredCheckPending }
                        .observeOn(Schedulers.io())
                        .subscribe({ resetTermsAndConditions() }, LOG_ERROR)
        )
    }

    override fun dispose() {
        DisposableUtils.disposeQuietly(disposables)
    }

    /**
     * Reports true once dispose has cleared the held subscription.
     */
    override fun isDisposed(): Boolean = disposables.isDisposed

    companion object {
        private const val TAG = "MissingTermsAndConditionsHandler"
    }
}
