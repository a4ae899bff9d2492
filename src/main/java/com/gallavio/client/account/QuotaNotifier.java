/*
 * Broadcasts the latest Quota across the whole process: QuotaHandler.saveQuota calls publish, and
 * observers receive each published value. Because the subject is a BehaviorSubject, a new
 * subscriber first gets the most recent Quota, if there is one.
 */
package com.gallavio.client.account;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class QuotaNotifier {
    static final QuotaNotifier INSTANCE = new QuotaNotifier();

    /**
     * Subject created through BehaviorSubject.create(); observers get the values it delivers from publish.
     */
    final BehaviorSubject<Quota> quotaSubject = BehaviorSubject.create();

    private QuotaNotifier() {
    }

    public synchronized static QuotaNotifier getInstance() {
        return INSTANCE;
    }

    public void publish(Quota quota) {
        quotaSubject.onNext(quota);
    }

    public Observable<Long> observeRemainingSpace() {
        // An unlimited account maps to Long.MAX_VALUE. Otherwise the result is quota minus used,
        // so a quota of 100 with 30 used gives 70.
        return observeQuota().map(quota -> quota.isUnlimited() ? Long.MAX_VALUE : quota.getQuota() - quota.getUsed());
    }

    public Observable<Quota> observeQuota() {
        return quotaSubject;
    }
}
