/*
 * Synchronous storage for the email list; save may throw JSONException.
 */
package com.gallavio.dal.email

import com.gallavio.org.json.me.JSONException
import com.gallavio.profile.model.Email

interface EmailStore {

    @Throws(JSONException::class)
    fun save(emails: List<Email>)

    fun get(): List<Email>
}
