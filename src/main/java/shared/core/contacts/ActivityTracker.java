package shared.core.contacts;

/**
 * Records that the user did something in the app.
 */
public interface ActivityTracker {

    void trackActivity();
}
