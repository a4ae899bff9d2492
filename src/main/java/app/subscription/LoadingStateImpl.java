package app.subscription;

/**
 * LoadingState without data; each instance is distinct.
 */
final class LoadingStateImpl extends PlanState.LoadingState {
}
