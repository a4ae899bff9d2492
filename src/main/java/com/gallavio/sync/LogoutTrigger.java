package com.gallavio.sync;

import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.util.bus.BusMessage;

/**
 * Bus message asking for the user to be logged out, with the reason why.
 */
public class LogoutTrigger extends BusMessage {

    private final AuthenticatorInterceptorInterfaces.LogoutHandler.Cause cause;

    public LogoutTrigger(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause cause) {
        this.cause = cause;
    }

    public AuthenticatorInterceptorInterfaces.LogoutHandler.Cause getCause() {
        return cause;
    }
}
