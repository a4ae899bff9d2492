/*
 * Confirms an email address from a token and reports the outcome on screen. confirmEmail builds
 * one reactive chain: a network check on the calling thread, a progress dialog on the main thread,
 * the repository call on an io thread, then the main thread again for the result. The dialog
 * handle sits in confirmDialog from showWaitDialog until the finally step dismisses it. Success
 * shows a crouton whose button opens account settings, while failure opens account settings at
 * once and shows a long toast.
 */
package app.emailvalidation

import app.messages.MessageResolver
import com.gallavio.client.controller.Controller
import com.gallavio.client.ui.ScreenContext
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.dal.email.UserEmailRepository
import com.gallavio.platform.DialogManager
import com.gallavio.platform.PlatformFeatures
import com.gallavio.profile.model.Email
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ConfirmEmailPresenter(
    private val screen: ScreenContext,
    private val userEmailRepository: UserEmailRepository,
    private val displayManager: ScreenNavigator,
    private val localization: MessageResolver,
    private val dialogManager: DialogManager,
    private val networkStatus: PlatformFeatures
) {
    /**
     * Holds the handle from the latest showWaitDialog call so that dismissConfirmDialog can close
     * it.
     */
    private var confirmDialog: DialogManager.ProgressHandle? = null

    fun confirmEmail(token: String){
        Observable.just(token)
            .filter{
                // No scheduler comes before this filter, so the check and any offline message run
                // on the thread that calls confirmEmail; a false result drops the token and the
                // chain just completes.
                checkNetworkAvailable()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                showWaitDialog()
            }
            .observeOn(Schedulers.io())
            .flatMapSingle {
                userEmailRepository.confirmEmail(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                dismissConfirmDialog()
            }.subscribe({
                showValidationSnackbar(it)
            }, {
                showGenericError(it)
            })


    }
    private fun dismissConfirmDialog() {
        confirmDialog?.dismiss()
    }

    private fun openAccountSettings() {
        displayManager.openScreen(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID)
    }
    private fun showWaitDialog() {
        confirmDialog = dialogManager.createProgressDialog(
            screen,
            null,
            localization.lookup("common_please_wait")
        )
    }
    /**
     * Returns true only when the platform reports a connected network.
     */
    private fun checkNetworkAvailable(): Boolean {
        // With no network connected the user sees the no-network message.
        if (!networkStatus.isNetworkConnected) {
            dialogManager.showMessage(screen, localization.lookup("email_validation_confirm_no_network_message"))
            return false
        }
        return true
    }
    private fun showValidationSnackbar(email: Email) {
        displayManager.showCrouton(
            screen,
            localization.lookup("email_validation_confirm_snackbar_text"),
            localization.lookup("email_validation_confirm_snackbar_button"),
            Runnable { openAccountSettings() },
            null)
    }

    private fun showGenericError(error: Throwable) {
        openAccountSettings()
        displayManager.showLongToast(localization.lookup("email_validation_confirm_generic_error_message"))
    }
}
