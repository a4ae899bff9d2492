package com.gallavio.domain.mobileconnect;

/**
 * Inputs the view model reacts to: Loaded carries a URL that may hold the auth result,
 * LoadedWithError adds an error code; the factories return package-private implementations.
 */
public abstract class MobileConnectAction {
    public static MobileConnectAction loaded(String url) {
        return new LoadedUrl(url);
    }

    public static MobileConnectAction loadedWithError(String url, int errorCode) {
        return new LoadedWithErrorUrl(url, errorCode);
    }

    public abstract static class Loaded extends MobileConnectAction {
        public abstract String getUrl();
    }

    public abstract static class LoadedWithError extends MobileConnectAction {
        public abstract String getUrl();

        public abstract int getErrorCode();
    }
}
