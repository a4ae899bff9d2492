/*
 * Lists the kinds of client property, each with its property name string.
 */
package com.gallavio.upload.model

import java.io.Serializable

/**
 * Backend supported client properties
 */
enum class SupportedClientProperty(val propertyName: String) : Serializable {

    CURATION_INFO("curationinfo"),
    IS_MOVIE("ismovie")
}
