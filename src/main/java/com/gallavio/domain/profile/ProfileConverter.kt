/*
 * Turns a UserProfile into a ProfileModel in one static call. Identity fields and an email address
 * become properties, the raw email list is kept on the model, and each phone record becomes a
 * ProfileModelPhone whose numeric and flag fields are turned into strings.
 */
package com.gallavio.domain.profile

import com.gallavio.client.controller.ProfileProperty
import com.gallavio.profile.model.Email
import com.gallavio.profile.model.UserProfile

class ProfileConverter {
    companion object {
        @JvmStatic
        fun convert(userProfile: UserProfile): ProfileModel {
            val model = ProfileModel().apply {
                val generic = userProfile.generic
                setProperty(ProfileProperty.Property.USERID, generic.userid)
                setProperty(ProfileProperty.Property.FIRSTNAME, generic.firstname)
                setProperty(ProfileProperty.Property.LASTNAME, generic.lastname)
                generic.useremail?.let { setProperty(ProfileProperty.Property.EMAIL, it) }
                // A non-empty emails list overrides the useremail set just above. The principal
                // entry wins, otherwise the first entry, so for [a, b(principal)] the EMAIL
                // property holds b's address.
                generic.emails?.takeIf { it.isNotEmpty() }?.let {
                    val email = findPrincipalEmail(it) ?: it[0]
                    setProperty(ProfileProperty.Property.EMAIL, email.address)
                }
                setCreationDate(generic.creationdate)
            }
            model.emails = userProfile.generic.emails
            // With no phones, null is passed rather than an empty array.
            model.setPhones(
                userProfile.phones?.map {
                    ProfileModelPhone(
                        it.phonenumber,
                        it.deviceid.toString(),
                        it.modelid.toString(),
                        it.carrierid.toString(),
                        it.countrya2,
                        it.active.toString(),
                        it.converttmz.toString()
                    )
                }?.toTypedArray()
            )
            return model
        }

        private fun findPrincipalEmail(emails: List<Email>): Email? {
            return emails.firstOrNull { it.principal }
        }
    }
}
