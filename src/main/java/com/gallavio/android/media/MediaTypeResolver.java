/*
 * Resolves a single column value for a media item by querying Android's content resolver across a
 * list of content URIs supplied by the subclass. Subclasses implement getContentUris and call
 * queryColumn with a projection, selection and column name. queryColumn tries each URI in order
 * and stops at the first one whose query yields a row. A null cursor from the resolver is not
 * treated as an error: its query parameters are logged and the next URI is tried.
 */
package com.gallavio.android.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;

import app.media.ItemKeyExtractor;

import java.util.Arrays;

/**
 * Key extractor that looks up values of media items through
 * Android's content resolver.
 */
public abstract class MediaTypeResolver extends ItemKeyExtractor {
    
    /**
     * Supplies the content resolver for every query; it is set once in the constructor.
     */
    protected Context context;

    public MediaTypeResolver(Controller controller, Context context) {
        this.context = context;
        controller.getConfiguration();
    }

    /**
     * Returns the named column from the first row of the first URI whose query returns at least
     * one row, or null when every URI gives a null or empty cursor. For example, with URIs A and
     * B, if A yields an empty cursor and B yields one row, A's cursor is closed and B's value is
     * returned. No sort order is passed, so which row counts as first is left to the provider.
     */
    protected String queryColumn(String[] projection,
                                 String selection,
                                 String[] selectionArgs,
                                 String columnName) {
        for (Uri contentUri : getContentUris()) {
            Cursor cursor = context.getContentResolver().query(
                    contentUri, projection, selection, selectionArgs, null
            );

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int attributeColumnIndex = cursor.getColumnIndex(columnName);
                    String attributeValue = cursor.getString(attributeColumnIndex);
                    cursor.close();
                    return attributeValue;
                }
                cursor.close();
            } else logNullCursor(projection, selection, selectionArgs, columnName, contentUri);
        }
        return null;
    }

    private void logNullCursor(String[] projection,
                               String selection,
                               String[] selectionArgs,
                               String columnName,
                               Uri contentUri) {
        // log  the parameters to better understand where/why the error happened
        if (AppLogger.isLoggable(1)) {
            AppLogger.info("AndroidMediaTypeContentResolver",
                    "Cursor is null. Following more info about the parameters:");

            if (projection != null) {
                AppLogger.info("AndroidMediaTypeContentResolver",
                        "projection: " + Arrays.toString(projection));
            }

            if (selection != null) {
                AppLogger.info("AndroidMediaTypeContentResolver",
                        "selection: " + selection);
            }

            if (selectionArgs != null) {
                AppLogger.info("AndroidMediaTypeContentResolver",
                        "selectionArgs: " + Arrays.toString(selectionArgs));
            }

            if (columnName != null) {
                AppLogger.info("AndroidMediaTypeContentResolver",
                        "columnName: " + columnName);
            }

            if (contentUri != null) {
                AppLogger.info("AndroidMediaTypeContentResolver",
                        "uri: " + contentUri);
            }
        }
    }

    protected abstract Uri[] getContentUris();
}
