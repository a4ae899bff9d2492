/*
 * Request payload carrying just an e-mail address, with no status or principal flag.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EmailRequest(
    @SerializedName("address")
    val address: String
) : Serializable
