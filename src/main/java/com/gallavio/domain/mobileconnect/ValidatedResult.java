/*
 * Immutable Validated state carrying the tokens from a successful validation, the same tokens
 * mapValidation has already written to the configuration.
 */
package com.gallavio.domain.mobileconnect;

import com.gallavio.mobileconnect.model.ValidateTokens;

final class ValidatedResult extends MobileConnectState.Validated {
    private final ValidateTokens tokens;

    ValidatedResult(ValidateTokens tokens) {
        // Null tokens are rejected at construction.
        if (tokens == null) {
            throw new NullPointerException("Null tokens");
        }
        this.tokens = tokens;
    }

    @Override
    public ValidateTokens getTokens() {
        return tokens;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MobileConnectState.Validated) {
            MobileConnectState.Validated that = (MobileConnectState.Validated) obj;
            // Equality and hashCode rest entirely on ValidateTokens' own equals and hashCode.
            return this.tokens.equals(that.getTokens());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.tokens.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Validated{" +
                "tokens=" + tokens +
                "}";
    }
}
