/*
 * Lets subclasses decide which activity class callers should use.
 */
package app.di;

public abstract class ActivityClassProvider {
    public abstract Class getActivityClass();
}
