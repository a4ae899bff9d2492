package app.subscription;

/**
 * StartState without data; each instance is distinct.
 */
final class StartStateImpl extends PlanState.StartState {
}
