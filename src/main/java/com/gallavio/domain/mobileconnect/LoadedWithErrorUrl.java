/*
 * Immutable LoadedWithError action pairing a URL with an integer error code; the view model turns
 * it into a NetworkError state carrying the URL and drops the code.
 */
package com.gallavio.domain.mobileconnect;

final class LoadedWithErrorUrl extends MobileConnectAction.LoadedWithError {
    private final String url;
    private final int errorCode;

    LoadedWithErrorUrl(String url, int errorCode) {
        if (url == null) {
            throw new NullPointerException("Null url");
        }
        this.url = url;
        // The code is a primitive int, so unlike the URL it needs no null check; zero and negative
        // values are accepted.
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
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
        if (obj instanceof MobileConnectAction.LoadedWithError) {
            MobileConnectAction.LoadedWithError that = (MobileConnectAction.LoadedWithError) obj;
            // Matches any LoadedWithError with the same URL string and the same code.
            return (this.url.equals(that.getUrl()))
                    && (this.errorCode == that.getErrorCode());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.url.hashCode();
        h *= 1000003;
        // The int error code is mixed in directly as its own hash, after the URL's.
        h ^= this.errorCode;
        return h;
    }

    @Override
    public String toString() {
        return "LoadedWithError{" +
                "url=" + url +
                ", error=" + errorCode +
                "}";
    }
}
