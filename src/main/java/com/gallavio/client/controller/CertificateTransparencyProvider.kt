/*
 * Builds an optional OkHttp interceptor that checks certificate transparency on HTTPS connections.
 * The check is on only when the customization enables it. Otherwise callers get null and must add
 * no interceptor. The attached logger writes each failed verification to the app log and also
 * records it in Crashlytics as a non-fatal exception.
 */
package com.gallavio.client.controller

import com.babylon.certificatetransparency.CTInterceptorBuilder
import com.babylon.certificatetransparency.CTLogger
import com.babylon.certificatetransparency.VerificationResult
import com.gallavio.client.customization.Customization
import com.gallavio.util.AppLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import okhttp3.Interceptor

class CertificateTransparencyProvider {
    companion object {
        @JvmStatic
        fun createInterceptor(customization: Customization): Interceptor? {
            return if (customization.isCertificateTransparencyEnabled()) {
                CTInterceptorBuilder()
                    .includeHost("*.*")

                    .setLogger(object : CTLogger {
                        override fun log(host: String, result: VerificationResult) {
                            // Only failures are logged and sent to Crashlytics; any other
                            // result passes without a report.
                            if (result is VerificationResult.Failure) {
                                AppLogger.error("CertificateTransparency") { "Verification failed for $host: $result" }
                                FirebaseCrashlytics.getInstance().recordException(CertificateTransparencyFailure(result.toString()))
                            }
                        }
                    })
                    .build()
            } else {
                // When the feature is off, callers receive null rather than an interceptor that
                // does nothing, so they must check for null before adding it to a client.
                null
            }
        }
    }

    /**
     * Gives the reports sent to Crashlytics their own exception type, with the verification
     * result's text as the message.
     */
    private class CertificateTransparencyFailure(msg: String) : Exception(msg)
}
