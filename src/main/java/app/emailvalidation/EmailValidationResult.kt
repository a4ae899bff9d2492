/*
 * Closed set of outcomes the email validation use case emits, including a nested error hierarchy.
 */
package app.emailvalidation

import com.gallavio.profile.model.Email

sealed class EmailValidationResult {
    data class RefreshResult(val emails : List<Email>) : EmailValidationResult()
    data class EmailValidationSent(val email : Email) : EmailValidationResult()
    data class EmailUpdated(val email: Email) : EmailValidationResult()
    object ValidationOk : EmailValidationResult()
    /**
     * Being sealed, ErrorResult has exactly two cases to match: CodedError and UnknownError.
     */
    sealed class ErrorResult : EmailValidationResult() {
        class CodedError(val code: String): ErrorResult()
        object UnknownError : ErrorResult()
    }
}
