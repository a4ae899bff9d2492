/*
 * A single shared HttpErrorSubject backs this process-wide channel for publishing and observing
 * HTTP errors.
 */
package com.gallavio.client.controller

import com.gallavio.sapi.exceptions.HttpErrorException
import io.reactivex.Observable

interface HttpErrorNotifier {
    fun publishError(ex: HttpErrorException)
    fun observeErrors(): Observable<HttpErrorException>

    companion object {
        val notifier: HttpErrorNotifier = HttpErrorSubject()
    }

}
