/*
 * A role name that Gson reads from the "name" key.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserRole(@SerializedName("name") val name: String) : Serializable
