/*
 * Converts a JSON array string into ClientProperty objects through the shared default parser; a
 * null parse result throws instead of being returned.
 */
package com.gallavio.client.engine

import com.gallavio.json.JsonParserImpl
import com.gallavio.upload.model.ClientProperty

class ClientPropertyParser {
    companion object {
        // Parses a JSON array of client properties.
        @JvmStatic
        fun parse(cp: String): Array<ClientProperty> =
            JsonParserImpl.default.fromJson(cp, Array<ClientProperty>::class.java)!!
    }
}
