/*
 * Nests an EmailRequest under a JSON "email" key for serialization.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EmailRequestWrapper(
    @SerializedName("email")
    val email: EmailRequest
) : Serializable
