/*
 * Serializable holder for the single count returned by count endpoints.
 */
package com.gallavio.trash.sapi

import java.io.Serializable

data class MediaTypeItemsCountResponse(val count: Int): Serializable
