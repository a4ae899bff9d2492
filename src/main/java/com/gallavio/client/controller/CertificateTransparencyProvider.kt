package com.gallavio.client.controller

import com.babylon.certificatetransparency.c
import com.babylon.certificatetransparency.d_2
import com.babylon.certificatetransparency.g_2
import com.gallavio.client.customization.Customization
import com.gallavio.util.AppLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import okhttp3.Interceptor

class CertificateTransparencyProvider {
    companion object {
        @JvmStatic
        fun createInterceptor(customization: Customization): Interceptor? {
            // Returns null when the feature is disabled, so callers must handle a missing
            // interceptor.
            return if (customization.isCertificateTransparencyEnabled()) {
                c.a {
                    b("*.*")

                    a(object : d_2 {
                        override fun a(host: String, result: g_2) {
                            // Only g_2.a results are logged and sent to Crashlytics; any other
                            // result passes without a report.
                            if (result is g_2.a) {
                                AppLogger.error("CertificateTransparency") { "Verification failed for $host: $result" }
                                FirebaseCrashlytics.getInstance().recordException(CertificateTransparencyFailure(result.toString()))
                            }
                        }
                    })
                }
            } else {
                null
            }
        }
    }

    /**
     * A dedicated type keeps these reports apart from other exceptions in Crashlytics.
     */
    private class CertificateTransparencyFailure(msg: String) : Exception(msg)
}
