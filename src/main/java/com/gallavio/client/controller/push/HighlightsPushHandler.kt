/*
 * Handles a highlights push payload. The map must hold labelid, labelcounter and labelname, or an
 * error is logged and nothing else happens; otherwise the id and counter go to the shared
 * HighlightsPushNotificationHandler.
 */
package com.gallavio.client.controller.push

import com.gallavio.util.AppLogger

class HighlightsPushHandler(private val map: Map<String, Any>) : PushHandler {

    private val tag = "HighlightsPushHandler"
    private lateinit var labelId: String
    private lateinit var labelCounter: String

    override fun run() {
        if (!isValid(map)) {
            AppLogger.error(tag) { "Received highlight push notification with wrong format" }
            return
        }

        // isValid checks for the keys only; both values must be Strings or the cast throws.
        labelId = map["labelid"] as String
        labelCounter = map["labelcounter"] as String
        AppLogger.info(tag) { "Received highlight push notification for label $labelId" }

        HighlightsPushNotificationHandler.getInstance().start(labelId, labelCounter)
    }

    companion object {
        @JvmStatic
        fun isValid(map: Map<String, Any>): Boolean {
            return map.containsKey("labelid") &&
                    map.containsKey("labelcounter") &&
                    map.containsKey("labelname")
        }
    }
}
