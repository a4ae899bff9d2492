/*
 * Produces one stream of plan states for the UI. It begins with a loading state. When the plan
 * source emits, the plan is stored in currentPlan and a ready state with the formatted description
 * is emitted; a failure emits an error state instead. Each action pushed through bindActions runs
 * the purchase checker against the stored plan. That emits a start state, then a processing state
 * on completion or an error state on failure. The state stream is assembled once in the
 * constructor and shared through getState.
 */
package app.subscription;

import androidx.lifecycle.ViewModel;

import com.gallavio.functional.Mapper;
import com.gallavio.functional.ValueSupplier;
import com.gallavio.subscription.model.Plan;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;

public class PlanViewModel extends ViewModel {

    public PlanViewModel(ValueSupplier<Single<Plan>> planSource,
                         ValueSupplier<Mapper<Plan, Completable>> checkerSource,
                         Mapper<Plan, String> descriptionFormatter) {
        this.planSource = planSource;
        this.descriptionFormatter = descriptionFormatter;
        this.checkerSource = checkerSource;
        // Every action, whatever its value, is flat-mapped to a fresh purchaseStream, so
        // overlapping actions run concurrently and their states interleave.
        actionTransform = f -> f.flatMap(value -> purchaseStream());
        state = stateStream();
    }

    public void bindActions(Observable<PlanAction> actionSource) {
        // Actions that reach this PublishSubject before the state stream is subscribed are not
        // delivered to it.
        actionSource.subscribe(actions);
    }

    public Observable<? extends PlanState> getState() {
        return state;
    }

    private ObservableSource<? extends PlanState> purchaseStream() {
        // checkerSource.get() runs for each action. currentPlan stays null until the plan source
        // emits, so an earlier action passes null to the checker.
        return checkerSource.get().apply(currentPlan)
                       .toSingleDefault(PlanState.processingState())
                       .map(ProcessingStateMapper.INSTANCE)
                       .toObservable()
                       .onErrorReturnItem(PlanState.errorState())
                       .startWith(PlanState.startState());
    }

    private Observable<? extends PlanState> stateStream() {
        // Merging keeps the action branch live after a plan load failure, because that failure
        // becomes an error state item.
        return Observable.merge(actions.compose(actionTransform),
                planSource.get()
                    .toObservable()
                    .doOnNext(plan -> currentPlan = plan)
                    .map(descriptionFormatter::apply)
                    .map(PlanState::readyState)
                    .map(ReadyStateMapper.INSTANCE)
                    .onErrorReturnItem(PlanState.errorState())
        ).startWith(PlanState.loadingState());
    }

    private final ValueSupplier<Single<Plan>>    planSource;
    private final ValueSupplier<Mapper<Plan, Completable>> checkerSource;
    private final Mapper<Plan, String>           descriptionFormatter;
    private final ObservableTransformer<PlanAction, PlanState> actionTransform;
    private final Observable<? extends PlanState>   state;

    private PublishSubject<PlanAction>           actions = PublishSubject.create();
    private Plan                                 currentPlan = null;
}
