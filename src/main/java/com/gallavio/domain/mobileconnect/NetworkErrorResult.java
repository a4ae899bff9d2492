/*
 * Immutable NetworkError state carrying the URL from a LoadedWithError action; the error code is
 * not kept, and a null URL is rejected.
 */
package com.gallavio.domain.mobileconnect;

final class NetworkErrorResult extends MobileConnectState.NetworkError {
    private final String url;

    NetworkErrorResult(String url) {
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
        if (obj instanceof MobileConnectState.NetworkError) {
            MobileConnectState.NetworkError that = (MobileConnectState.NetworkError) obj;
            // Equal to any NetworkError with the same URL string; hashCode uses only the URL so
            // the two stay consistent.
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
        return "NetworkError{" +
                "url=" + url +
                "}";
    }
}
