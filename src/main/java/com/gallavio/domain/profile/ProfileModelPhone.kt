/*
 * Holds one phone entry of a profile and moves it to and from a JSON object. toJson and fromJson
 * use the same seven lowercase keys, so an object written by one reads back through the other.
 */
package com.gallavio.domain.profile

import com.gallavio.org.json.me.JSONException
import com.gallavio.org.json.me.JSONObject

/**
 * Represents an entity describing a phone associated to a certain profile
 */
data class ProfileModelPhone(
        var phoneNumber: String? = null,
        var deviceId: String? = null,
        val modelId: String? = null,
        val carrierId: String? = null,
        val countryA2: String? = null,
        val active: String? = null,
        val converttmz: String? = null
) {
    companion object {
        /**
         * Builds a phone that carries only modelId and active, and every other field stays null.
         */
        @JvmStatic
        fun create(modelId: String, active: String): ProfileModelPhone {
            return ProfileModelPhone(modelId = modelId, active = active)
        }

        /**
         * Declared to throw JSONException because put can raise it. The keys written here must
         * match the ones fromJson reads.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun toJson(phone: ProfileModelPhone): JSONObject =
                JSONObject().apply {
                    put("deviceid", phone.deviceId)
                    put("modelid", phone.modelId)
                    put("carrierid", phone.carrierId)
                    put("countrya2", phone.countryA2)
                    put("active", phone.active)
                    put("converttmz", phone.converttmz)
                    put("phonenumber", phone.phoneNumber)
                }

        /**
         * Each key is read with a null default, so a missing key yields a null field instead of an
         * exception. An empty JSON object gives a phone with all fields null.
         */
        @JvmStatic
        fun fromJson(jsonObject: JSONObject): ProfileModelPhone =
                with(jsonObject) {
                    ProfileModelPhone(
                            deviceId = optString("deviceid", null as String?),
                            modelId = optString("modelid", null as String?),
                            carrierId = optString("carrierid", null as String?),
                            countryA2 = optString("countrya2", null as String?),
                            active = optString("active", null as String?),
                            converttmz = optString("converttmz", null as String?),
                            phoneNumber = optString("phonenumber", null as String?)
                    )
                }
    }
}
