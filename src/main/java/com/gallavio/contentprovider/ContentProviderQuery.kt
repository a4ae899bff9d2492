package com.gallavio.contentprovider

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger

/**
 * This class abstracts the access to a content provider using the ContentResolver.
 * It allows to perform a query without fear of throwing a runtime exception raised when there is a problem on the content provider side.
 * It allows also to transparently support the new interface introduced on Android 8.0 for executing queries on content providers, hiding the differences.
 */
open class ContentProviderQuery(private val context: Context) {

    /**
     * An enum for controlling sort ordering in a query.
     */
    enum class SortDirection {
        ASCENDING,
        DESCENDING
    }

    /**
     * Encapsulates all the required metadata for executing a query on a provider.
     */
    data class QueryInfo(
        val uri: Uri,
        val projection: List<String>? = null,
        val selectionSupplier: (() -> String)? = null,
        private val sortColumn: String? = null,
        private val sortDirection: SortDirection? = null,
        private val limit: Int? = null) {

        /**
         * Create an Android Bundle with all the optional arguments configured.
         * This bundle is used by the content resolver.
         * @see ContentResolver query API
         */
        fun toBundle(): Bundle {
            val bundle = Bundle()
            limit?.let { bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, it) }
            sortColumn?.let { bundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(it)) }
            // Any direction other than ASCENDING, including a future enum value, maps to
            // descending.
            sortDirection?.let { bundle.putInt(
                ContentResolver.QUERY_ARG_SORT_DIRECTION,
                when (it) {
                    SortDirection.ASCENDING -> ContentResolver.QUERY_SORT_DIRECTION_ASCENDING
                    else -> ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
                })
            }
            // The supplier is invoked here, so the selection string is built only when the bundle
            // is created, once per query.
            selectionSupplier?.let { bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, it()) }
            return bundle
        }

        /**
         * Responsible to create a SQL string if the user has configured the sorting parameters.
         * Used only on older versions of Android.
         * @see ContentResolver query API
         */
        fun toSortOrder(): String {
            // With no sort column, direction or limit this returns an empty string.
            val sortOrder = StringBuilder()
            sortColumn?.let { sortOrder.append(it) }
            // With a direction but no column the result starts with a space, e.g. " ASC".
            sortDirection?.let { sortOrder.append(
                when (it) {
                    SortDirection.ASCENDING -> " ASC"
                    else -> " DESC"
                }) }
            // LIMIT is appended to the sort order string itself, e.g. column "date", DESCENDING,
            // limit 10 gives "date DESC LIMIT 10".
            limit?.let { sortOrder.append(" LIMIT ").append(it) }
            return sortOrder.toString()
        }
    }

    /**
     * Executes a query.
     * @param queryInfo a data object encapsulating all the parameters need for this operation.
     * @return a result cursor if this operation is successful. Handle null result carefully.
     */
    fun query(queryInfo: QueryInfo): Cursor? {
        try {
            // On Android 8.0 and later limit, sort and selection travel in a Bundle; below that
            // they are packed into the selection and sortOrder strings.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.contentResolver.query(
                    queryInfo.uri,
                    queryInfo.projection?.toTypedArray(),
                    queryInfo.toBundle(),
                    null)
            } else {
                context.contentResolver.query(
                    queryInfo.uri,
                    queryInfo.projection?.toTypedArray(),
                    queryInfo.selectionSupplier?.invoke(),
                    null,
                    queryInfo.toSortOrder())
            }
        } catch (t: Throwable) {
            AppLogger.error(TAG, ErrorMessage, t)
        }

        // Reached only when the query threw; a null returned by the resolver itself is passed
        // through above.
        return null
    }

    companion object {

        private const val TAG = "ContentProviderQuery"

        /**
         * The message is supplied lazily so it is built only if the logger asks for it.
         */
        private val ErrorMessage: ValueSupplier<String> = object : ValueSupplier<String> {
            override fun get(): String {
                return "Failed to query content provider"
            }
        }
    }
}
