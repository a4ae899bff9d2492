/*
 * Defines reactive email operations: single-item changes return Single, while list reads return
 * Observable streams.
 */
package com.gallavio.dal.email

import com.gallavio.profile.model.Email
import io.reactivex.Observable
import io.reactivex.Single

interface EmailRepository {

    fun saveEmail(address: String): Single<Email>

    fun getEmails(): Observable<List<Email>>

    fun observeEmails(): Observable<List<Email>>

    fun confirmEmail(token: String): Single<Email>

    fun sendValidationEmail(): Single<Email>
}
