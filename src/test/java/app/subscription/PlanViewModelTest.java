/*
 * Checks PlanViewModel, which is built from three parts: a plan loader, a supplier of a checker
 * that maps a plan to a Completable, and a description formatter backed by a MessageResolver. A
 * TestObserver is subscribed to getState before any actions are bound. Each emitted state is
 * reduced to its PlanState kind, so whole sequences of kinds can be compared. One test covers
 * loading, the formatted description and two purchases, one that completes and one that fails. The
 * other covers a plan that fails to load.
 */
package app.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.messages.MessageResolver;
import com.gallavio.functional.Mapper;
import com.gallavio.subscription.model.Plan;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** The subscription plan screen: loading, then the plan's description; buying it starts and then processes, or ends in an error. */
public class PlanViewModelTest {

    /**
     * Only lookup with the key "plan_description_string" gets an answer, a template with four
     * placeholders; any other method or key throws.
     */
    private static final MessageResolver MESSAGES = (MessageResolver) Proxy.newProxyInstance(
            PlanViewModelTest.class.getClassLoader(), new Class<?>[] {MessageResolver.class},
            (proxy, method, args) -> {
                if (method.getName().equals("lookup") && "plan_description_string".equals(args[0])) {
                    return "${PRICE} ${CURRENCY} a ${PERIOD}. ${DESCRIPTION}";
                }
                throw new UnsupportedOperationException(method.getName());
            });

    /**
     * Only the price and the description vary; the currency is always BDT and the period is always
     * a month, which fills the template's ${PERIOD} as "month".
     */
    private static Plan plan(double price, String description) {
        Plan plan = new Plan();
        plan.setPrice(price);
        plan.setCurrency("BDT");
        plan.setPeriod(Plan.SUBSCRIPTION_PERIOD_MONTH);
        plan.setDescription(description);
        return plan;
    }

    private static List<Class<?>> kinds(TestObserver<? extends PlanState> states) {
        List<Class<?>> kinds = new ArrayList<>();
        for (PlanState s : states.values()) {
            // A state that is none of the five listed kinds keeps its runtime class, so it shows
            // up as a mismatch in the comparison.
            kinds.add(s instanceof PlanState.LoadingState ? PlanState.LoadingState.class
                    : s instanceof PlanState.ReadyState ? PlanState.ReadyState.class
                    : s instanceof PlanState.StartState ? PlanState.StartState.class
                    : s instanceof PlanState.ProcessingState ? PlanState.ProcessingState.class
                    : s instanceof PlanState.ErrorState ? PlanState.ErrorState.class : s.getClass());
        }
        return kinds;
    }

    @Test
    public void loadedPlanIsDescribedAndBuyingItChecksThatPlan() {
        Locale before = Locale.getDefault();
        // Pins the default locale so the expected "4.5" does not depend on the machine's locale;
        // the finally block restores the earlier one.
        Locale.setDefault(Locale.US);
        try {
            Plan plan = plan(4.5, "50 GB of photos");
            List<Plan> checked = new ArrayList<>();
            // A one-element array, so that the checker lambda can return a different outcome for
            // the second purchase.
            Completable[] outcome = {Completable.complete()};
            // Records each plan passed in, to show that buying checks the plan that was loaded.
            Mapper<Plan, Completable> checker = p -> {
                checked.add(p);
                return outcome[0];
            };
            PlanViewModel vm = new PlanViewModel(() -> Single.just(plan), () -> checker,
                    PlanDescriptionFormatter.create(MESSAGES));
            TestObserver<PlanState> states = new TestObserver<>();
            vm.getState().subscribe(states);
            PublishSubject<PlanAction> actions = PublishSubject.create();
            vm.bindActions(actions);

            // Single.just emits at once, so Loading and then Ready have both arrived by the time
            // bindActions returns.
            assertEquals(List.of(PlanState.LoadingState.class, PlanState.ReadyState.class), kinds(states));
            // The template filled in: price 4.5, currency BDT, period month, then the description.
            assertEquals("4.5 BDT a month. 50 GB of photos",
                    ((PlanState.ReadyState) states.values().get(1)).getPlanDescription());

            // Each PlanAction triggers one purchase, which calls the checker with the loaded plan.
            actions.onNext(PlanAction.create());
            assertEquals(List.of(plan), checked);
            outcome[0] = Completable.error(new IllegalStateException("payment refused"));
            actions.onNext(PlanAction.create());
            // The completed purchase gives Start then Processing; the failed one gives Start then
            // Error.
            assertEquals(List.of(PlanState.LoadingState.class, PlanState.ReadyState.class,
                    PlanState.StartState.class, PlanState.ProcessingState.class,
                    PlanState.StartState.class, PlanState.ErrorState.class), kinds(states));
            // A failed purchase becomes an ErrorState, and the stream stays open for more actions.
            states.assertNotTerminated();

            // whole prices lose their decimals, and a plan with no description leaves its place empty
            assertEquals("3 BDT a month. ", PlanDescriptionFormatter.create(MESSAGES).apply(plan(3.0, null)));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void planThatCannotBeLoadedShowsTheError() {
        PlanViewModel vm = new PlanViewModel(() -> Single.error(new RuntimeException("offline")),
                () -> p -> Completable.complete(), PlanDescriptionFormatter.create(MESSAGES));
        TestObserver<PlanState> states = new TestObserver<>();
        vm.getState().subscribe(states);
        assertEquals(List.of(PlanState.LoadingState.class, PlanState.ErrorState.class), kinds(states));
        // A failed load is delivered as an ErrorState after Loading, not as a terminal onError.
        assertTrue(states.errors().isEmpty());
    }
}
