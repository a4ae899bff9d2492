package shared.core.contacts;

/**
 * Limits how many requests run at once: a permit is acquired before each request and released
 * after it.
 */
public interface NetworkInterceptor {

    void acquirePermit();

    void releasePermit();
}
