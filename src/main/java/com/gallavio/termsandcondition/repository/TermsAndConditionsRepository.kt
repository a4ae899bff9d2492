/*
 * Contract for accepting the terms, checking acceptance, and clearing the recorded state.
 */
package com.gallavio.termsandcondition.repository

import io.reactivex.Completable
import io.reactivex.Single

interface TermsAndConditionsRepository {
    fun acceptTermsAndConditions(): Completable
    fun isAccepted(): Single<Boolean>
    fun resetAcceptance()
}
