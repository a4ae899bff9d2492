package com.gallavio.sapi.network.interceptor;

import com.gallavio.sapi.exceptions.HttpErrorException;

/**
 * This class is a data type which holds together all the different callback 
 * interfaces that are needed by the authenticator interceptor to do its work
 */
public class AuthenticatorInterceptorInterfaces {

    private final LogoutHandler logoutHandler;
    private final ValidationKeyHolder validationKeyHolder;
    private final BaseUrlProvider baseUrlProvider;
    private final Logger logger;
    private final HttpErrorListener errorListener;

    public AuthenticatorInterceptorInterfaces(
            final BaseUrlProvider baseUrlProvider,
            final LogoutHandler logoutHandler,
            final ValidationKeyHolder validationKeyHolder,
            final Logger logger,
            final HttpErrorListener errorListener) {
        this.baseUrlProvider = baseUrlProvider;
        this.logoutHandler = logoutHandler;
        this.validationKeyHolder = validationKeyHolder;
        this.logger = logger;
        this.errorListener = errorListener;
    }

    /**
     * Package-private accessors: only the interceptors in this package read the bundled callbacks.
     */
    HttpErrorListener getErrorListener() {
        return errorListener;
    }

    Logger getLogger() {
        return logger;
    }

    LogoutHandler getLogoutHandler() {
        return logoutHandler;
    }

    BaseUrlProvider getBaseUrlProvider() {
        return baseUrlProvider;
    }

    ValidationKeyHolder getValidationKeyHolder() {
        return validationKeyHolder;
    }

    /**
     * This method is called for HTTP errors that are not reported through a more specific exception
     */
    public interface HttpErrorListener {
        /**
         * Called just before the interceptor throws the exception; codes with a dedicated
         * exception type are not reported here.
         */
        void onHttpError(final HttpErrorException exception);
    }

    /**
     * This interface allow the consumer of the API to pass its own logger implementation
     */
    public interface Logger {
        void info(final String tag, final String message);
        void error(final String tag, final String message, final Throwable t);
        void warn(final String tag, final String message);
        void debug(final String tag, final String message);
        void notice(final String tag, final String message);
    }

    /**
     * Use this interface to manage the logout process
     */
    public interface LogoutHandler {

        /**
         * Enumeration of possible causes of the logout
         */
        enum Cause {

            /**
             * The user credentials are invalid
             */
            InvalidCredentials,

            /**
             * The user has been disabled on the webservice
             */
            UserDisabled,

            /**
             * The user has been deleted on the webservice
             */
            UserDeleted
        }

        /**
         * This method is called when the API detects that the user should be logged out
         * @param cause The cause of the logout
         */
        void onLogout(final Cause cause);
    }

    /**
     * This interface should be used to store the validationkey in a location outside the interceptor
     */
    public interface ValidationKeyHolder {

        /**
         * Call this method to set the validationKey returned by the webservice
         * @param validationKey The validation key to set
         */
        void setValidationKey(final String validationKey);

        /**
         * Call this method to retrieve the validationKey that should be used
         * when calling the API
         * @return The currently stored validationKey or null
         */
        String getValidationKey();
    }

    /**
     * Use this interface to provide the base url for the sapi to be called against
     */
    public interface BaseUrlProvider {

        /**
         * This method is called when the API needs to know what domain should be
         * used when calling the API
         * @return A non null url
         */
        String getBaseUrl();
    }
}
