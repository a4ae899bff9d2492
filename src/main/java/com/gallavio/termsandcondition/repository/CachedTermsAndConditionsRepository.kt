/*
 * Caches the terms-and-conditions acceptance flag in the store together with its fetch time,
 * answers from that cache, and refreshes it from the profile service. getAndUpdate is the only
 * path that both fetches and saves, so acceptance, cache misses and stale entries all go through
 * it.
 */
package com.gallavio.termsandcondition.repository

import app.profile.ProfileService
import app.store.Store
import com.gallavio.util.DisposableUtils
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.Serializable

class CachedTermsAndConditionsRepository(
        private val termsAndConditionsClient: ProfileService,
        private val store: Store
) : TermsAndConditionsRepository {

    /**
     * Date 0 makes the entry stale, so the next isAccepted returns false at once and refreshes in
     * the background.
     */
    override fun resetAcceptance() {
        store.put("terms_and_condition_acceptance_status", AcceptanceStatus(false, 0))
    }

    /**
     * Refetches after accepting instead of storing true directly, so the cache matches what the
     * server reports.
     */
    override fun acceptTermsAndConditions() =
            termsAndConditionsClient.acceptTermsAndConditions().andThen(getAndUpdate().ignoreElement())

    /**
     * A stale hit still returns the cached flag immediately while a detached refresh updates the
     * store; only an empty store waits on the server.
     */
    override fun isAccepted(): Single<Boolean> =
            retrieveFromStore()
                    .doOnSuccess {
                        if (it.isExpired()) {
                            getAndUpdate()
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR)
                        }
                    }
                    .map(AcceptanceStatusMapper)
                    .switchIfEmpty(getAndUpdate())

    fun getAndUpdate(): Single<Boolean> =
            termsAndConditionsClient.hasAcceptedTerms()
                    .subscribeOn(Schedulers.io())
                    .doOnSuccess(Consumer { saveStatus(it) })

    private fun retrieveFromStore(): Maybe<AcceptanceStatus> =
            store.getMaybe("terms_and_condition_acceptance_status", AcceptanceStatus::class.java)

    private fun saveStatus(accepted: Boolean) {
        store.put("terms_and_condition_acceptance_status", AcceptanceStatus(accepted, System.currentTimeMillis()))
    }

    // the cached status is considered stale after one day
    private fun AcceptanceStatus.isExpired(): Boolean = Math.abs(date - System.currentTimeMillis()) > 86400000

    /**
     * Written to the store; date is the fetch time in epoch milliseconds.
     */
    data class AcceptanceStatus(val accepted: Boolean, val date: Long) : Serializable
}
