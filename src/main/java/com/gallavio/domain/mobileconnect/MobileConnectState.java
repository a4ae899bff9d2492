package com.gallavio.domain.mobileconnect;

import com.gallavio.mobileconnect.model.ValidateTokens;

/**
 * States the view model emits: Open starts the flow, Loading precedes each validation, Validated
 * carries the tokens, SapiError a server error code, ErrorState a thrown failure, NetworkError the
 * URL that failed to load. Each factory builds a new package-private instance, and the shown
 * implementations compare by value, so a fresh open(x) equals an earlier one with the same x; the
 * view model's filtering of the initial Open state depends on that.
 */
public abstract class MobileConnectState {

    public static Validated validated(ValidateTokens tokens) {
        return new ValidatedResult(tokens);
    }

    public static Open open(String url) {
        return new OpenResult(url);
    }

    public static SapiError sapiError(String sapiErrorCode) {
        return new SapiErrorResult(sapiErrorCode);
    }

    public static Loading loading() {
        return new LoadingResult();
    }

    public static ErrorState error(Throwable throwable) {
        return new ErrorResult(throwable);
    }

    public static NetworkError networkError(String url) {
        return new NetworkErrorResult(url);
    }

    public abstract static class Validated extends MobileConnectState {
        public abstract ValidateTokens getTokens();
    }

    public abstract static class Open extends MobileConnectState {
        public abstract String getUrl();
    }

    public abstract static class SapiError extends MobileConnectState {
        public abstract String getSapiErrorCode();
    }

    public abstract static class Loading extends MobileConnectState {
    }

    public abstract static class ErrorState extends MobileConnectState {
        public abstract Throwable getThrowable();
    }

    public abstract static class NetworkError extends MobileConnectState {
        public abstract String getUrl();
    }
}
