/*
 * Stand-in for the certificate transparency library's logger interface
 * (com.babylon.certificatetransparency:certificatetransparency-android), which is not served here.
 */
package com.babylon.certificatetransparency;

public interface CTLogger {

    void log(String host, VerificationResult result);
}
