/*
 * Identity function that widens a ProcessingState to PlanState for Rx map, shared as one stateless
 * instance.
 */
package app.subscription;

import io.reactivex.functions.Function;

public final class ProcessingStateMapper implements Function<PlanState.ProcessingState, PlanState> {
    public static final ProcessingStateMapper INSTANCE = new ProcessingStateMapper();

    private ProcessingStateMapper() {
    }

    @Override
    public final PlanState apply(PlanState.ProcessingState processingState) throws Exception {
        return processingState;
    }
}
