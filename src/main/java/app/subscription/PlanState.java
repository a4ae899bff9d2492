package app.subscription;

/**
 * Closed set of screen states; each factory returns a new instance, so only ReadyState compares by
 * value.
 */
public abstract class PlanState {

    public static LoadingState loadingState() {
        return new LoadingStateImpl();
    }

    public static ErrorState errorState() {
        return new ErrorStateImpl();
    }

    public static ProcessingState processingState() {
        return new ProcessingStateImpl();
    }

    public static StartState startState() {
        return new StartStateImpl();
    }

    public static ReadyState readyState(String planDescription) {
        return new ReadyStateValue(planDescription);
    }

    public abstract static class LoadingState extends PlanState { }
    public abstract static class ErrorState extends PlanState { }

    public abstract static class ProcessingState extends PlanState { }

    public abstract static class StartState extends PlanState { }

    /**
     * Contains the plan description that will be shown to the user
     */
    public abstract static class ReadyState extends PlanState {
        /**
         * Plan description to be shown to the user
         * @see PlanDescriptionFormatter
         */
        public abstract String getPlanDescription();
    }
}
