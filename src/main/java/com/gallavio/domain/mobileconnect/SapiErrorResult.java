/*
 * Immutable SapiError state holding the error code from a validation response that carried an
 * error.
 */
package com.gallavio.domain.mobileconnect;

final class SapiErrorResult extends MobileConnectState.SapiError {
    private final String sapiErrorCode;

    SapiErrorResult(String sapiErrorCode) {
        // A response error with a null code fails here with NullPointerException; inside the auth
        // stream's map that ends as an ErrorState instead.
        if (sapiErrorCode == null) {
            throw new NullPointerException("Null sapiErrorCode");
        }
        this.sapiErrorCode = sapiErrorCode;
    }

    @Override
    public String getSapiErrorCode() {
        return sapiErrorCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MobileConnectState.SapiError) {
            MobileConnectState.SapiError that = (MobileConnectState.SapiError) obj;
            // Codes compare as strings, and hashCode uses only the code to match.
            return this.sapiErrorCode.equals(that.getSapiErrorCode());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.sapiErrorCode.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "SapiError{" +
                "sapiErrorCode=" + sapiErrorCode +
                "}";
    }
}
