/*
 * Stand-in for the certificate transparency library's result type
 * (com.babylon.certificatetransparency:certificatetransparency-android), which is not served here.
 * The stand-in interceptor verifies nothing, so it only ever reports Success.NotVerified; Failure
 * exists for callers that test for it.
 */
package com.babylon.certificatetransparency;

public abstract class VerificationResult {

    VerificationResult() {
    }

    public abstract static class Success extends VerificationResult {

        Success() {
        }

        /** The connection was let through without any certificate transparency check. */
        public static final class NotVerified extends Success {
            @Override
            public String toString() {
                return "Success: not verified (certificate transparency stand-in lets the connection pass)";
            }
        }
    }

    public abstract static class Failure extends VerificationResult {

        Failure() {
        }
    }
}
