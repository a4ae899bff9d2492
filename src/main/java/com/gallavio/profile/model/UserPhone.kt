/*
 * Describes one phone of a user profile, mapped by Gson field for field; each @SerializedName pins
 * the JSON key, so a Kotlin property can be renamed without changing the wire format.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserPhone(@SerializedName("active") val active: Boolean,
                     @SerializedName("carrierid") val carrierid: Int,
                     @SerializedName("converttmz") val converttmz: Int,
                     @SerializedName("countrya2") val countrya2: String,
                     @SerializedName("deviceid") val deviceid: Int,
                     @SerializedName("modelid") val modelid: Int,
                     @SerializedName("phonenumber") val phonenumber: String) : Serializable
