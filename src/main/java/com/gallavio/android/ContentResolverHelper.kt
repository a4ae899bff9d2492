/*
 * Declares the content-URI operations the app performs through a ContentResolver; the Factory
 * companion returns a ContentResolverHelperImpl for a given Context, so callers can depend on the
 * interface alone.
 */
package com.gallavio.android

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri

import java.io.InputStream

interface ContentResolverHelper {
    companion object Factory {
        fun create(context: Context): ContentResolverHelper = ContentResolverHelperImpl(context)
    }

    fun getContentResolver(): ContentResolver
    fun exists(uri: Uri): Boolean
    fun isDocumentFile(uri: Uri): Boolean
    fun getFileName(uri: Uri): String
    fun getDateTaken(uri: Uri): Long
    fun openStream(uri: Uri): InputStream?
    fun query(uri: Uri, projection: Array<String>): Cursor?
    fun getParentFolderName(uri: Uri): String?
}
