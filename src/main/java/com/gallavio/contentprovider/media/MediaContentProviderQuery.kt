package com.gallavio.contentprovider.media

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.gallavio.contentprovider.ContentProviderQuery
import com.gallavio.util.StringUtils

/**
 * Configurable query for the media content provider.
 * This class encapsulates the logic for dealing with filters on this content provider.
 *
 * @param context Android app context
 */
class MediaContentProviderQuery(context: Context) : ContentProviderQuery(context) {

    /**
     * Query with given parameters and album ids supplied.
     */
    fun queryByBucketIds(
        uri: Uri,
        projection: Array<String>?,
        sortColumn: String?,
        sortDirection: SortDirection?,
        limit: Int?,
        albumIds: List<Int>?
    ): Cursor? {

        val queryInfo = QueryInfo(
            uri,
            projection?.toList(),
            albumIds?.let { composeSelectionForBucketIds(it) },
            sortColumn,
            sortDirection,
            limit
        )

        return query(queryInfo)
    }

    /**
     * Query with given parameters and album names supplied.
     */
    fun queryByBucketNames(
        uri: Uri,
        projection: Array<String>?,
        sortColumn: String?,
        sortDirection: SortDirection?,
        limit: Int?,
        albumNames: List<String>?
    ): Cursor? {

        val queryInfo = QueryInfo(
            uri,
            projection?.toList(),
            albumNames?.let { composeSelectionForBucketNames(it) },
            sortColumn,
            sortDirection,
            limit
        )

        return query(queryInfo)
    }

    /**
     * An empty list yields "IN ()", which the caller must avoid passing.
     */
    private fun composeSelectionForBucketIds(bucketIds: List<Int>): () -> String {
        return {
            // Ids are integers, so they are joined without quoting, e.g. [3, 7] gives "bucket_id
            // IN (3,7)".
            val ids = bucketIds.map { index -> index.toString() }
            "${MediaStore.Images.Media.BUCKET_ID} IN (${StringUtils.join(ids, ",")})"
        }
    }

    private fun composeSelectionForBucketNames(bucketNames: List<String>): () -> String {
        return {
            // single quotes inside a name are doubled to keep the SQL literal valid
            val names = bucketNames.map { folder -> "'${folder.replace("'", "''")}'" }
            "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} IN (${StringUtils.join(names, ",")})"
        }
    }
}
