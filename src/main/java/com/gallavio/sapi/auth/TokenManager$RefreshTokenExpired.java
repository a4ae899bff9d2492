/*
 * Checked exception with no fields of its own, constructible empty or around a cause.
 */
package com.gallavio.sapi.auth;

public class TokenManager$RefreshTokenExpired extends Exception {

    public TokenManager$RefreshTokenExpired() {
        super();
    }

    public TokenManager$RefreshTokenExpired(Throwable throwable) {
        super(throwable);
    }
}
