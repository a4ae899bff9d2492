/*
 * Gson-bound holder for the login field names, empty when the field is absent.
 */
package com.gallavio.systeminformation.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LoginInfo : Serializable {
    @SerializedName("loginfields")
    var loginFields: List<String> = emptyList()
}
