/*
 * Action type whose create returns a new DefaultPlanAction on each call.
 */
package app.subscription;

public abstract class PlanAction {

    public static PlanAction create() {
        return new DefaultPlanAction();
    }

    public abstract static class Base extends PlanAction { }
}
