/*
 * An outer object whose "user" key holds the UserProfile that Gson parses.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserProfileWrapper(@SerializedName("user") val user: UserProfile) : Serializable
