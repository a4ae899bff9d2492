/*
 * Gson-mapped profile of one user: identity, dates and timezone kept as raw strings, boolean
 * preference flags, and an optional list of Email records.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only useremail and emails are declared nullable; the other fields have no defaults, so callers
 * rely on the JSON supplying them.
 */
data class GenericProfileInfo(
    @SerializedName("active")
    val active: Boolean,
    @SerializedName("birthday")
    val birthday: String,
    @SerializedName("creationdate")
    val creationdate: String,
    @SerializedName("firstname")
    val firstname: String,
    @SerializedName("lastname")
    val lastname: String,
    @SerializedName("mailinglist")
    val mailinglist: Boolean,
    @SerializedName("male")
    val male: Boolean,
    @SerializedName("photo")
    val photo: Boolean,
    @SerializedName("timezone")
    val timezone: String,
    @SerializedName("useremail")
    val useremail: String?,
    @SerializedName("userid")
    val userid: String,
    @SerializedName("emails")
    val emails: List<Email>?,
    @SerializedName("acceptedtermsandconditions")
    val acceptedtermsandconditions: Boolean,
) : Serializable
