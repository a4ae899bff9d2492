/*
 * Serves the subscription from a fast repository and falls back to a slow one when the fast one is
 * empty, storing what the slow one returns. A stored value whose response time is more than one
 * minute from now starts a background fetch that refreshes the stored copy.
 */
package com.gallavio.dal.subscription

import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.functions.Consumer
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers

class FastSubscriptionRepositoryWithRefreshFromNetwork(private val fastRepository: MutableSubscriptionRepository,
                                                       private val slowRepository: IUserSubscriptionRepository) : IUserSubscriptionRepository {

    private fun isStale(storedSubscription: BaseApiWrapper<*>): Boolean {
        val now = System.currentTimeMillis()
        val storedSubscriptionTime = storedSubscription.responsetime
        // The !! throws when responsetime is null. For example, a stored time of 1000 and a
        // current time of 62000 give 61000, which counts as stale.
        val delta = Math.abs(storedSubscriptionTime!! - now)
        return delta > 60000
    }

    private fun updateIfOld(rSubscription: IUserSubscriptionRepository.SubscriptionAPIWrapper) {
        if (isStale(rSubscription)) {
            // Errors are dropped, and the subscription is not kept, so the caller's result does
            // not wait for this refresh.
            val s = slowRepository.subscription.subscribeOn(Schedulers.io()).onErrorComplete()
            s.subscribe { fastRepository.putSubscription(it) }
        }
    }

    // The stored value comes first; the network value follows and is stored for the next call.
    override fun getSubscription(): Maybe<IUserSubscriptionRepository.SubscriptionAPIWrapper>
        {
            // The fast lookup, the fallback and its caching all subscribe on the io scheduler.
            return fastRepository.subscription.doOnSuccess(Consumer<IUserSubscriptionRepository.SubscriptionAPIWrapper> { updateIfOld(it) }).switchIfEmpty(
                    slowRepository.subscription.
                            doOnSuccess(Consumer<IUserSubscriptionRepository.SubscriptionAPIWrapper> { fastRepository.putSubscription(it) })).
                    subscribeOn(Schedulers.io())
        }
}
