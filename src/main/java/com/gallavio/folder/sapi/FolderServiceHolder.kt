package com.gallavio.folder.sapi

/**
 * [FolderSapi] instance used by [FolderRepository], set when the repository is created.
 */
internal lateinit var folderService: FolderSapi
