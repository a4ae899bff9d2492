/*
 * Passes each published HTTP error to whoever is subscribed at that moment, with no replay to
 * later subscribers, and drops an error equal to the one just before it.
 */
package com.gallavio.client.controller

import com.gallavio.sapi.exceptions.HttpErrorException
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class HttpErrorSubject : HttpErrorNotifier {

    private val subject: Subject<HttpErrorException> = PublishSubject.create()

    override fun publishError(ex: HttpErrorException) {
        subject.onNext(ex)
    }

    override fun observeErrors(): Observable<HttpErrorException> = subject.distinctUntilChanged()

}
