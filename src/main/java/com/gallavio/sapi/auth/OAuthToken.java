/*
 * Holds an OAuth access/refresh token pair plus expiry data, and converts it to and from a JSON
 * envelope of the form {"data": {...}}. updateFromJson merges a payload into the fields and
 * recomputes the absolute expiry from the relative expiresin seconds at the moment of parsing.
 * isValid then compares that expiry with the clock. toJson writes the keys that updateFromJson
 * reads but not the absolute expiry, so a token reloaded later has its expiry counted from the
 * reload time.
 */
package com.gallavio.sapi.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.gallavio.sapi.net.ApiResponseKt;

public class OAuthToken {
    
    // PRIVATE ATTRIBUTES *****************************************************
    private String msisdn;
    private long expiryTime;          // reference: System.currentTimeMillis()
    private String accessToken;
    private String refreshToken;
    private String platform;
    private String expiresIn;
    private long lastRefreshDate;


    // PUBLIC METHODS *********************************************************
    public OAuthToken(
        String accessToken,
        String refreshToken,
        String platform,
        long expiryTime,
        String expiresIn,
        long lastRefreshDate,
        String msisdn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.platform = platform;
        this.expiryTime = expiryTime;
        this.expiresIn = expiresIn;
        this.lastRefreshDate = lastRefreshDate;
        this.msisdn = msisdn;
    }
    
    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String toJson() {
        JsonObject all = new JsonObject();
        JsonObject data = new JsonObject();

        // Access token, refresh token and msisdn are written only when non-null, while platform,
        // expiresin and lastrefreshdate are always added.
        String jpAccessToken = this.accessToken;
        if (jpAccessToken != null) {
            data.addProperty("accesstoken", jpAccessToken);
        }
        String jpRefreshToken = this.refreshToken;
        if (jpRefreshToken != null) {
            data.addProperty("refreshtoken", jpRefreshToken);
        }

        data.addProperty("platform", platform);
        data.addProperty("expiresin", expiresIn);
        data.addProperty("lastrefreshdate", Long.valueOf(lastRefreshDate));
        String jpMsisdn = this.msisdn;
        if (jpMsisdn != null) {
            data.addProperty("msisdn", jpMsisdn);
        }
        all.add("data", data);
        return all.toString();
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getLastRefreshDate() {
        return lastRefreshDate;
    }

    public boolean isValid() {
        long ts = System.currentTimeMillis();
        // The comparison is strict, so an expiry equal to the current millisecond already counts
        // as expired.
        return (expiryTime > ts);
    }

    public void setAccessToken(String newAccessToken) {
        this.accessToken = newAccessToken;
    }

    public void updateFromJson(String jsonToken) {
        JsonParser parser = new JsonParser();
        // getAsJsonObject throws if the root is not a JSON object. A missing data member leaves
        // every field unchanged.
        JsonObject root = parser.parse(jsonToken).getAsJsonObject();
        JsonObject data = root.getAsJsonObject("data");
        if (data != null) {
            accessToken = chooseNonEmpty(accessToken, ApiResponseKt.optString(data, "accesstoken"));
            refreshToken = chooseNonEmpty(refreshToken, ApiResponseKt.optString(data, "refreshtoken"));
            // platform is not touched by this merge and keeps its constructor value.
            expiresIn = ApiResponseKt.optString(data, "expiresin", "0");
            lastRefreshDate = ApiResponseKt.optLong(data, "lastrefreshdate", 0L);
            msisdn = ApiResponseKt.optString(data, "msisdn");
            // after receive the expires in seconds, we set the system time in millis
            long expiresInSeconds = Math.round(Double.parseDouble(expiresIn));
            // Example: expiresin "3599.6" rounds to 3600, giving now + 3,600,000 ms. A null or
            // non-numeric expiresin throws here, after the fields above have already been
            // overwritten.
            expiryTime = System.currentTimeMillis() + (expiresInSeconds * 1000);
        }
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    /**
     * Only the exact empty string keeps the original; null or any other value is returned as the
     * new value.
     */
    private String chooseNonEmpty(String originalValue, String newValue) {
        if ("".equals(newValue)) {
            return originalValue;
        } else {
            return newValue;
        }
    }
}
