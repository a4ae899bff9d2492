package app.subscription;

/**
 * ProcessingState without data; each instance is distinct.
 */
final class ProcessingStateImpl extends PlanState.ProcessingState {
}
