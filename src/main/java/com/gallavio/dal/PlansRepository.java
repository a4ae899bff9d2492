/*
 * Caches the subscription plan list in the notifier store and builds several views of it.
 * syncPlansFromServer queries the server, parses the JSON into a PlansAPIWrapper and stores it
 * under the key that fetchPlansWrapper reads. getPromotedPlanOrEmpty picks the one activatable
 * plan with the highest positive business value. getPromotedPlan returns the single plan whose
 * message code is NA-000. getPlans2 lists the activatable plans that do not carry that code.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.subscription.model.Plan;
import com.gallavio.subscription.model.PlansWrapper;
import com.gallavio.util.AppLogger;

import app.store.Store;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Predicate;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Plan repository is used to fetch plan from server and provide a selection algorithm
 * to determine which plan to promote when applicable.
 *
 */

public class PlansRepository {

    private SapiHandler sapiHandler;

    /**
     * Keeps only plans whose message code is not NA-000.
     */
    private final Predicate<? super Plan> notUnavailablePlan = (Plan n) -> !isNaPlan(n);

    /**
     * Null and non-positive business values are excluded, so a plan with value 0 is never
     * promoted.
     */
    private final Predicate<? super Plan> hasBusinessValue = plan -> plan.getBusinessvalue() != null &&
            plan.getBusinessvalue() > 0;

    private final Predicate<? super Plan> isActivatablePlan = plan -> {
        // A customization switch can make every plan count as activatable, whatever each plan's
        // own flag says.
        if (Controller.getInstance().getCustomization().areAllPlansActivatable()) {
            return true;
        }
        return plan.getActivateable();
    };

    private Maybe<List<Plan>> fetchPlansWrapper() {
        final Store notifier = Controller.getInstance().getNotifier();

        // Reads the last wrapper that storePlans wrote under the same key and unwraps it to the
        // plan list.
        return notifier.getMaybe("subscription/plan", PlansAPIWrapper.class)
                .map(plansAPIWrapper -> plansAPIWrapper.getData().getPlans());
    }

    private SapiHandler getSapiHandler() {
        // Built on first use from the controller configuration and a freshly created auth method,
        // then reused.
        if (sapiHandler == null) {
            sapiHandler = new SapiHandler(Controller.getInstance().getConfiguration(), Controller.getInstance().getConfiguration().createAuthMethod());
        }
        return sapiHandler;
    }

    protected Maybe<Plan> selectPromotedPlan(final List<Plan> plans) {
        // blockingGet returns at once because the source is an in-memory list.
        List<Plan> activatablePlans = Observable.fromIterable(plans)
                .filter(isActivatablePlan)
                .filter(hasBusinessValue)
                .toList().blockingGet();

        if (activatablePlans.size() == 0) {
            return Maybe.empty();
        }

        // Sorting ascending and then reversing puts the highest business value first.
        Collections.sort(activatablePlans, (p1, p2) -> p1.getBusinessvalue().compareTo(p2.getBusinessvalue()));
        Collections.reverse(activatablePlans);


        // A tie at the top promotes nothing: values 5, 5, 3 give empty, while 7, 5, 3 select the
        // plan with 7.
        if (activatablePlans.size() > 1 && activatablePlans.get(0).getBusinessvalue().equals(activatablePlans.get(1).getBusinessvalue())) {
            return Maybe.empty();
        }

        final Plan selectedPlan = activatablePlans.get(0);
        AppLogger.debug("PlansRepository", () -> "promoted plan is " + selectedPlan.getName() );
        // When the subscription can be managed, the top plan is returned even if it carries the
        // NA-000 code. Otherwise that code makes the result empty.
        if (new SubscriptionHelper().canManageSubscription()) {
            return Maybe.just(selectedPlan);
        }

        if (isNaPlan(selectedPlan)) {
            AppLogger.debug("PlansRepository", () -> "We are already in the promoted plan, returning empty");
            return Maybe.empty();
        }

        return Maybe.just(selectedPlan);
    }

    public Completable syncPlansFromServer() {
        return Completable.fromAction(() -> {
            // Synchronous GET run on the io scheduler. The JSON result is turned into a string and
            // parsed again into the wrapper type.
            final JSONObject plansResultString = getSapiHandler().query("subscription/plan", "get", (Vector) null, (Hashtable) null, (JSONObject) null, "GET");
            AppLogger.debug("PlansRepository", () -> "plans from server: " + plansResultString.toString());

            final PlansAPIWrapper plansAPIWrapper = JsonParserImpl.getDefault().fromJson(plansResultString.toString(),
                    PlansAPIWrapper.class);

            // An error or a missing payload leaves the previously stored plans unchanged.
            if (plansAPIWrapper.getError() != null || plansAPIWrapper.getData() == null) {
                return;
            }

            storePlans(plansAPIWrapper);
        }).doOnError((e) -> {
            AppLogger.error("PlansRepository", () -> "Error fetching subscriptions to select promoted plan", e);
        }).onErrorComplete().subscribeOn(Schedulers.io());
    }

    /**
     * Resolves through findCurrentPlan, so it emits the plan with the NA-000 code, not the result
     * of selectPromotedPlan.
     */
    public Maybe<Plan> getPromotedPlan() {
        return fetchPlansWrapper()
                .flatMap(this::findCurrentPlan);
    }

    public Maybe<Plan> getPromotedPlanOrEmpty() {
        return fetchPlansWrapper()
                .flatMap(this::selectPromotedPlan);
    }

    private void storePlans(final BaseApiWrapper<PlansWrapper> plansAPIWrapper) {
        final Store notifier = Controller.getInstance().getNotifier();

        notifier.put("subscription/plan", plansAPIWrapper);
    }

    protected Maybe<Plan> findCurrentPlan(List<Plan> plans) {
        final List<Plan> filteredPlans = Observable.fromIterable(plans)
                .filter(this::isNaPlan)
                .toList().blockingGet();

        // Exactly one match is required; no match or several matches give empty.
        if (filteredPlans.size() == 1) {
            return Maybe.just(filteredPlans.get(0));
        }

        return Maybe.empty();
    }

    private boolean isNaPlan(Plan plan) {
        return "NA-000".equals(plan.getMessagecode());
    }

    public Single<List<Plan>> getPlans2() {
        // A missing cache becomes an empty list, so the Single emits an empty list instead of
        // failing.
        return fetchPlansWrapper()
                .defaultIfEmpty(Arrays.asList())
                .flatMapObservable(Observable::fromIterable)
                .filter(isActivatablePlan)
                .filter(notUnavailablePlan)
                .toList();
    }

    /**
     * Concrete subclass that gives the JSON parser and the store a non-generic type to work with.
     */
    static class PlansAPIWrapper extends BaseApiWrapper<PlansWrapper> {

    }
}
