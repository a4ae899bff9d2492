/*
 * Holds the file names carried through a restore. It is Serializable, and empty() creates an
 * instance with no names.
 */
package com.gallavio.whatsapp.restore

import java.io.Serializable

data class WhatsAppMediaRestoreInfo(
        val fileNames: List<String>
) : Serializable {

    companion object {

        fun empty() : WhatsAppMediaRestoreInfo {
            return WhatsAppMediaRestoreInfo(emptyList())
        }
    }
}
