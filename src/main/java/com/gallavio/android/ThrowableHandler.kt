package com.gallavio.android

/**
 * This is a handler that can dispose of exception objects that may need to be reported,
 * or handled in some other way. This may include silently ignoring them depending on the application.
 */
interface ThrowableHandler {
    /**
     * Handles a Throwable object that may need to be reported, or
     * handled in some other way. This may include silently ignoring them depending on the application.
     */
    fun onError(error: Throwable)

}
