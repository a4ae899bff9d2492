/*
 * A Gson-mapped user profile that holds emails, generic info, phones and roles under the matching
 * JSON keys.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserProfile(@SerializedName("emails") val emails: List<Any>,
                       @SerializedName("generic") val generic: GenericProfileInfo,
                       @SerializedName("phones") val phones: List<UserPhone>?,
                       @SerializedName("roles") val roles: List<UserRole>) : Serializable
