/*
 * Wraps a throwable in an exception naming where it happened and records it to Crashlytics without
 * crashing the app.
 */
package com.gallavio.android

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Reports non fatal errors to Crashlytics.
 */
class NonFatalError private constructor(
    private val context: String,
    private val operation: String?
) : ThrowableHandler {

    companion object {
        @JvmStatic
        fun create(context: String, operation: String? = null): NonFatalError =
            NonFatalError(context, operation)
    }

    override fun onError(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(
            NonFatalException(
                context,
                operation,
                throwable
            )
        )
    }

    /**
     * The original throwable is kept as the cause; with a null operation the message is "Non fatal
     * error from Upload " with a trailing space, otherwise it ends with "while performing Sync".
     */
    private class NonFatalException(context: String, operation: String?, throwable: Throwable) :
        Exception("Non fatal error from $context ${operation?.let { "while performing $operation" } ?: ""}",
            throwable)
}
