package app.subscription;

/**
 * The one action the view sends: buy the plan on screen.
 */
final class DefaultPlanAction extends PlanAction.Base {
}
