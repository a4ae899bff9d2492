/*
 * Keeps the email list in the configuration's profile model, rewriting the profile JSON and
 * scheduling a save on each write.
 */
package com.gallavio.dal.email

import com.gallavio.client.configuration.Configuration
import com.gallavio.domain.profile.ProfileModel
import com.gallavio.org.json.me.JSONException
import com.gallavio.profile.model.Email

class ConfigurationEmailStore(private val configuration: Configuration) : EmailStore {

    @Throws(JSONException::class)
    override fun save(emails: List<Email>) {
        // With a null profile model, save does nothing and get returns an empty list.
        configuration.profileModel?.let {
            it.emails = emails
            configuration.profileJson = ProfileModel.toJson(it).toString()
            configuration.scheduleSave()
        }
    }

    override fun get(): List<Email> {
        configuration.profileModel?.emails?.let { return it }
        return listOf()
    }
}
