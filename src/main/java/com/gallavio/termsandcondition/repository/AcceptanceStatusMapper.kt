/*
 * Reduces a cached acceptance status to its accepted flag, for use inside stream maps.
 */
package com.gallavio.termsandcondition.repository

import io.reactivex.functions.Function

object AcceptanceStatusMapper : Function<CachedTermsAndConditionsRepository.AcceptanceStatus, Boolean> {
    override fun apply(status: CachedTermsAndConditionsRepository.AcceptanceStatus): Boolean = status.accepted
}
