/*
 * Immutable ErrorState holding the Throwable that failed the authentication stream, built via
 * MobileConnectState.error.
 */
package com.gallavio.domain.mobileconnect;

final class ErrorResult extends MobileConnectState.ErrorState {
    private final Throwable throwable;

    ErrorResult(Throwable throwable) {
        if (throwable == null) {
            throw new NullPointerException("Null throwable");
        }
        this.throwable = throwable;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MobileConnectState.ErrorState) {
            MobileConnectState.ErrorState that = (MobileConnectState.ErrorState) obj;
            // Delegates to the Throwable's equals, so two states match only when they wrap the
            // same exception object, unless that exception class overrides equals.
            return this.throwable.equals(that.getThrowable());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.throwable.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Error{" +
                "throwable=" + throwable +
                "}";
    }
}
