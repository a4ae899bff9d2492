/*
 * Contract for e-mail operations; every call returns an RxJava source, and getEmails2 may finish
 * empty.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.Email
import io.reactivex.Maybe
import io.reactivex.Single

interface EmailService {
    fun getEmails2(): Maybe<List<Email>>
    fun confirmEmail(token: String): Single<Email>
    fun sendValidationEmail(): Single<Email>
    fun saveEmail(address: String): Single<Email>
}
