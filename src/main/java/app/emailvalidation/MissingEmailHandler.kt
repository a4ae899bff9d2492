/*
 * Watches HTTP errors for the mandatory-email-not-set case and, when it applies, marks an email
 * request as pending in the configuration and schedules a save. observeHttpErrors adds its
 * subscription to a CompositeDisposable that dispose tears down, and each call adds another
 * subscription. An error passes only if it differs from the previous one, carries the
 * mandatory-email flag, isCredCheckPending is false and mandatory email is enabled in the
 * customization. The handling then runs on the main thread.
 */
package app.emailvalidation

import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.HttpErrorNotifier
import com.gallavio.client.customization.Customization
import com.gallavio.functional.ValueSupplier
import com.gallavio.sapi.exceptions.HttpErrorException
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import com.gallavio.util.DisposableUtils.LOG_ERROR
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Predicate

class MissingEmailHandler(
    private val configuration: Configuration, private val customization: Customization,
    private val httpErrorExceptionObserver: HttpErrorNotifier):Disposable{

    private object MandatoryEmailNotSetFilter : Predicate<HttpErrorException> {
        override fun test(t: HttpErrorException): Boolean {
            return t.isMandatoryEMailNotSetError
        }
    }

    private object MissingEmailLogMessage : ValueSupplier<String> {
        override fun get(): String {
            return "Going to set emailRequestPending = true "
        }
    }

    private val disposables = CompositeDisposable()

    override fun dispose() {
        DisposableUtils.disposeQuietly(disposables)
    }

    override fun isDisposed(): Boolean {
        return disposables.isDisposed
    }

    fun observeHttpErrors() {
        disposables.add(httpErrorExceptionObserver.observeErrors()
            .distinctUntilChanged()
            .filter(MandatoryEmailNotSetFilter)
            .filter { !configuration.isCredCheckPending }
            .filter { customization.isMandatoryEmailEnabled }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                handleMissingEmail()
            }, LOG_ERROR)
        )
    }


    private fun handleMissingEmail() {
        AppLogger.info(TAG, MissingEmailLogMessage)
        // Marks the email request as pending, as the log message says.
        configuration.setEmailRequestPending(true)
        configuration.scheduleSave()
    }

    companion object {
        private const val TAG = "MissingMandatoryEmailHandler"
    }
}
