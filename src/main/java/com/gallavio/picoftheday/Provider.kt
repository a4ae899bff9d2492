/*
 * Records where a picture came from: a local image id or a remote guid.
 */
package com.gallavio.picoftheday

import java.io.Serializable

sealed class Provider : Serializable {
    data class Local(val id: Long) : Provider()
    data class Remote(val guid: Long) : Provider()
}
