package com.gallavio.domain.mobileconnect;

/**
 * Redirect URL prefix to watch for, and the initial Open state's value.
 */
public interface MobileConnectParams {
    String getRedirectUrl();

    String getState();
}
