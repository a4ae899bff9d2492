/*
 * Gson-mapped e-mail address of a profile, carrying its validation state and a flag marking the
 * principal address.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Email(
    @SerializedName("address")
    val address: String,
    @SerializedName("status")
    val status: Status,
    @SerializedName("principal")
    val principal: Boolean
) : Serializable {
    enum class Status: Serializable {
        @SerializedName("valid")
        VALID,
        @SerializedName("invalid")
        INVALID,
        @SerializedName("validating")
        VALIDATING,
        /**
         * The JSON value contains spaces, so it differs from the constant name.
         */
        @SerializedName("not yet validated")
        NOT_YET_VALIDATED
    }
}
