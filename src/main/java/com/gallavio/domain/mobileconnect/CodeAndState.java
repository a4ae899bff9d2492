/*
 * Immutable AuthResult holding the code and state query values taken from the redirect URL, which
 * the view model sends for validation. Null parts are rejected at construction, and equality
 * accepts any AuthResult with the same two strings.
 */
package com.gallavio.domain.mobileconnect;

final class CodeAndState extends MobileConnectViewModel.AuthResult {
    private final String code;
    private final String state;

    CodeAndState(String code, String state) {
        if (code == null) {
            throw new NullPointerException("Null code");
        }
        this.code = code;
        if (state == null) {
            throw new NullPointerException("Null state");
        }
        this.state = state;
    }

    @Override
    String getCode() {
        return code;
    }

    @Override
    String getState() {
        return state;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MobileConnectViewModel.AuthResult) {
            MobileConnectViewModel.AuthResult that = (MobileConnectViewModel.AuthResult) obj;
            return (this.code.equals(that.getCode()))
                    && (this.state.equals(that.getState()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Multiplies by 1000003 and xors in each string hash in turn, so equal code and state
        // always give equal hashes, matching equals.
        int h = 1;
        h *= 1000003;
        h ^= this.code.hashCode();
        h *= 1000003;
        h ^= this.state.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "CodeState{" +
                "code=" + code +
                ", state=" + state +
                "}";
    }
}
