package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Data of the folder get and list actions: the folders found, under "folders".
 */
data class FolderWrapper(@SerializedName("folders") val folders: List<Folder>) : Serializable
