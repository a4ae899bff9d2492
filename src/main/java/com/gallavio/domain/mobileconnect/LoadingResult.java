package com.gallavio.domain.mobileconnect;

/**
 * The state while the auth chain is running; it carries no data, so all loading states are equal.
 */
final class LoadingResult extends MobileConnectState.Loading {

    LoadingResult() {
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof MobileConnectState.Loading;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public String toString() {
        return "Loading{}";
    }
}
