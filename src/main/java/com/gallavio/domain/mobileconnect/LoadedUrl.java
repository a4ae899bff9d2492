/*
 * Immutable Loaded action carrying a URL, which the view model checks against the redirect URL to
 * extract code and state.
 */
package com.gallavio.domain.mobileconnect;

final class LoadedUrl extends MobileConnectAction.Loaded {
    private final String url;

    LoadedUrl(String url) {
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
        if (obj instanceof MobileConnectAction.Loaded) {
            MobileConnectAction.Loaded that = (MobileConnectAction.Loaded) obj;
            // Any Loaded with an equal URL string is equal, whichever subclass it is; hashCode
            // hashes only the URL to stay consistent.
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
        return "Loaded{" +
                "url=" + url +
                "}";
    }
}
