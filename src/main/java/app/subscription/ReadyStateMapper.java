/*
 * Identity function that widens a ReadyState to PlanState for Rx map, shared as one stateless
 * instance.
 */
package app.subscription;

import io.reactivex.functions.Function;

public final class ReadyStateMapper implements Function<PlanState.ReadyState, PlanState> {
    public static final ReadyStateMapper INSTANCE = new ReadyStateMapper();

    private ReadyStateMapper() {
    }

    @Override
    public final PlanState apply(PlanState.ReadyState readyState) throws Exception {
        return readyState;
    }
}
