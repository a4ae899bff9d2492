/*
 * Wraps an Email under a JSON "email" key for Gson parsing.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EmailWrapper(
    @SerializedName("email")
    val email: Email
) : Serializable
