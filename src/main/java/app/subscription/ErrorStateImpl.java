package app.subscription;

/**
 * ErrorState without data; each instance is distinct.
 */
final class ErrorStateImpl extends PlanState.ErrorState {
}
