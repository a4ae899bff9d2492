/*
 * Stand-in for Swrve's identify callback (the Swrve Android SDK, package com.swrve.sdk), which is
 * not served here.
 */
package com.swrve.sdk;

public interface SwrveIdentityResponse {

    void onSuccess(String status, String swrveId);

    void onError(int responseCode, String errorMessage);
}
