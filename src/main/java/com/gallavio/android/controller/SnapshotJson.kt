package com.gallavio.android.controller

import com.gallavio.json.JsonParserImpl
import java.io.Serializable

class SnapshotJson {

    companion object {

        /**
         * One parser instance is shared by every conversion.
         */
        private val jsonParser = JsonParserImpl.default

        @JvmStatic
        fun <T: Serializable> toJson(model: T) = jsonParser.toJson(model)

        @JvmStatic
        fun parseAppList(json: String): AppListSnapshot = jsonParser.fromJson(json, AppListSnapshot::class.java)!!

        @JvmStatic
        fun parseCallLog(json: String) = jsonParser.fromJson(json, CallLogSnapshot::class.java)

        @JvmStatic
        fun parseSms(json: String) = jsonParser.fromJson(json, SMSSnapshot::class.java)
    }
}
