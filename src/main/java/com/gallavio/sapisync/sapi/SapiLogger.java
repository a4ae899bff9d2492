/*
 * Bridges the authenticator's logger interface to AppLogger, wrapping each message in one of the
 * lazy message suppliers. The level mapping is not one-to-one: info goes to debug, warn to error,
 * debug to trace and notice to info. The static helpers are called by those suppliers and return
 * their argument unchanged.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.util.AppLogger;

class SapiLogger implements AuthenticatorInterceptorInterfaces.Logger {

    @Override
    public void info(String tag, String message) {
        AppLogger.debug(tag, new LazyInfoMessage(message));
    }

    @Override
    public void error(String tag, String message, Throwable e) {
        AppLogger.error(tag, new LazyErrorMessage(message), e);
    }

    @Override
    public void warn(String tag, String message) {
        AppLogger.error(tag, new LazyWarningMessage(message));
    }

    @Override
    public void debug(String tag, String message) {
        AppLogger.trace(tag, new LazyVerboseMessage(message));
    }

    @Override
    public void notice(String tag, String message) {
        AppLogger.info(tag, new LazyTraceMessage(message));
    }

    /**
     * Identity functions, so each supplier's get returns exactly the text it was built with.
     */
    static String infoMessage(String maGetter) {
        return maGetter;
    }

    static String warningMessage(String maGetter) {
        return maGetter;
    }

    static String errorMessage(String maGetter) {
        return maGetter;
    }

    static String traceMessage(String maGetter) {
        return maGetter;
    }

    static String verboseMessage(String maGetter) {
        return maGetter;
    }

}
