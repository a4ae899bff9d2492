/*
 * Immutable snapshot the screen renders; every field defaults to empty, false or null, and
 * getDefault serves as the initial and no-email state.
 */
package app.emailvalidation2

data class EmailValidationViewState(
    val mainEmailText: String = "",
    val message: String = "",
    val sendEmailButtonVisible: Boolean = false,
    val sendEmailButtonText: String = "",
    val icon: Int? = null,
    val loading: Boolean = false
){
    companion object ViewStateDefaults {
        fun getDefault() = EmailValidationViewState()
    }
}
