/*
 * Immutable Open state; the view model emits one built from params.getState() as its first state,
 * and stateFilter relies on this value equality to let that state through once.
 */
package com.gallavio.domain.mobileconnect;

final class OpenResult extends MobileConnectState.Open {
    private final String url;

    OpenResult(String url) {
        if (url == null) {
            throw new NullPointerException("Null url");
        }
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MobileConnectState.Open) {
            MobileConnectState.Open that = (MobileConnectState.Open) obj;
            // Any Open with an equal URL string compares equal, whichever class implements it.
            return this.url.equals(that.getUrl());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.url.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Open{" +
                "url=" + url +
                "}";
    }
}
