/*
 * One step of a path. Its name and isShared can change after creation, but its guid cannot.
 * Data-class equality compares all three fields.
 */
package com.gallavio.folders

import java.io.Serializable

data class FolderPathEntry(var name: String, val guid: String, var isShared: Boolean) : Serializable
