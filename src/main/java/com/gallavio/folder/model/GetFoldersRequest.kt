/*
 * Gson request body carrying the folder ids sent to FolderSapi.getFolders.
 */
package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class GetFoldersRequest(@SerializedName("ids") val ids: List<Long>) : Serializable
