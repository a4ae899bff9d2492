/*
 * Supplies a Single that emits the first plan whose activateable flag is true. Plans are fetched
 * through the subscription handler on the IO scheduler, flattened into single items, filtered and
 * reduced to the first match. A failed fetch becomes an empty list. The caller then sees
 * firstOrError's NoSuchElementException rather than the original exception.
 */
package app.subscription;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.functional.ValueSupplier;
import com.gallavio.subscription.model.Plan;
import com.gallavio.util.AppLogger;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ActivablePlanExtractor implements ValueSupplier<Single<Plan>>
{
    public ActivablePlanExtractor(SubscriptionHandler subscriptionHandler) {
        this.accountManager = subscriptionHandler;
    }

    @Override
    public Single<Plan> get() {
        // subscribeOn(io) runs the blocking fetch off the subscribing thread. firstOrError fails
        // when no plan, or an empty list, is activateable.
        return fetchSubscriptions()
                       .subscribeOn(Schedulers.io())
                       .flatMapObservable(plans -> Observable.fromIterable(plans))
                       .filter(plan -> plan.getActivateable())
                       .firstOrError();
    }

    //
    // Helpers
    //

    /**
     * Utility method to fetch subscriptions. Error are treated as an empty list.
     * @return the list of plans or an empty list.
     */
    private Single<List<Plan>> fetchSubscriptions() {
        return Single.fromCallable(() -> {
            List<Plan> plans = new ArrayList<>();
            try {
                plans = accountManager.fetchPlans(true);
            } catch (Exception e) {
                AppLogger.error("FirstActivablePlanExtractor", () -> "unable to get subscriptions", e);
                e.printStackTrace();
            }
            return plans;
        });
    }

    private final SubscriptionHandler accountManager;
}
