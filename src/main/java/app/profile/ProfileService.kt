/*
 * Reactive profile operations: recording acceptance of terms, and reading whether they were
 * accepted.
 */
package app.profile

import io.reactivex.Completable
import io.reactivex.Single

interface ProfileService {
    fun acceptTermsAndConditions(): Completable
    fun hasAcceptedTerms(): Single<Boolean>
}
