/*
 * Gson fills these fields from a token response, and two responses are equal when all five values
 * match.
 */
package com.gallavio.mobileconnect.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * OAuth2 tokens that the server gives back once a mobile connect code is validated; the keys are
 * the ones of the server's token documents (see OAuthToken).
 */
public class ValidateTokens implements Serializable {

    @SerializedName("accesstoken")
    private String accessToken;

    @SerializedName("refreshtoken")
    private String refreshToken;

    /**
     * Kept as the string the server sends; no conversion is done.
     */
    @SerializedName("expiresin")
    private String expiresIn;

    /**
     * A primitive long, so it stays 0 when the key is missing.
     */
    @SerializedName("lastrefreshdate")
    private long lastrefreshdate;

    @SerializedName("msisdn")
    private String msisdn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public long getLastrefreshdate() {
        return lastrefreshdate;
    }

    public String getMsisdn() {
        return msisdn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ValidateTokens)) {
            return false;
        }
        ValidateTokens that = (ValidateTokens) o;
        // The primitive is compared with ==, and the strings with Objects.equals, so two null
        // values count as equal.
        return lastrefreshdate == that.lastrefreshdate
                && java.util.Objects.equals(accessToken, that.accessToken)
                && java.util.Objects.equals(refreshToken, that.refreshToken)
                && java.util.Objects.equals(expiresIn, that.expiresIn)
                && java.util.Objects.equals(msisdn, that.msisdn);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects have equal hashes.
        return java.util.Objects.hash(accessToken, refreshToken, expiresIn, lastrefreshdate, msisdn);
    }
}
