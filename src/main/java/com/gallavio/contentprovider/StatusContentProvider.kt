package com.gallavio.contentprovider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.sapisync.SyncAnchor as SapiSyncAnchor
import app.storage.StoreKeys
import java.util.Collections

/**
 * Other apps can query this content provider to check if the user is currently logged
 * and get the last time the sync source was updated.
 */
class StatusContentProvider : ContentProvider() {

    val isLogged: Long
        get() {
            // A pending credential check counts as not logged in: 0 while pending, 1 otherwise.
            return if (Controller.getInstance().configuration.isCredCheckPending) {
                0
            } else {
                1
            }
        }

    /**
     * Queries the last synchronization timestamp from the enabled and working sync sources.
     */
    val syncDate: Long
        get() {
            val store = Controller.getInstance().refreshablePluginManager
            // Only enabled and working sources are considered; with none, the date falls back to
            // 0.
            val toSync = Collections.list(store.sortedEnabledSources)
            // Every anchor is cast to SapiSyncAnchor; a source with a different anchor type throws
            // ClassCastException here.
            val syncAnchors = toSync.map { source -> (source.syncConfig.syncAnchor as SapiSyncAnchor) }

            // Only the first source's timestamp is returned, not the most recent across sources.
            return syncAnchors.map { anchor -> anchor.lastReceivedTimestamp }.firstOrNull() ?: 0
        }

    override fun onCreate() : Boolean {
        // The application context is registered here because a provider can be created before
        // other app components start.
        AppInitializer.setApplicationContext(context?.applicationContext)
        return true
    }

    /**
     * Implements a fake SQL query on the provider side. To read data from the contract you only have to specify which fields to retrieve.
     * The rest of the parameters can be safely ignored: named after the SQL statement they are replicates.
     * Queries the provider which information is requested to return a cursor object with the following columns:
     *  - "is_logged": whether the user is currently logged in or not
     *  - "sync_date": the last synchronization date of the active sync sources
     * @param uri specified when querying the content resolver.
     * @return a cursor with all the information about the current status.
     */
    override fun query(uri: Uri,
                       projection: Array<String>?,
                       selection: String?,
                       selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        // The projection and all other query arguments are ignored; the cursor always has exactly
        // one row with both values.
        val cursor = MatrixCursor(StoreKeys.getKeys())
        cursor.newRow()
            .add("is_logged", isLogged)
            .add("sync_date", syncDate)
        return cursor
    }

    /**
     * No MIME type is reported, and insert, delete and update do nothing, so the provider is
     * read-only.
     */
    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

}
