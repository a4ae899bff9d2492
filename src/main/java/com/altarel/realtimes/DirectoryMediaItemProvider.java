package com.altarel.realtimes;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Provides access to a list of media (photos and videos) whose path contains the name
 * of the supplied directory.
 */
public class DirectoryMediaItemProvider implements MediaItemProvider {

    /**
     * Set once in the constructor. All navigation is delegated to it.
     */
    final CollectionMediaItemProvider provider;

    /** Private constructor */
    private DirectoryMediaItemProvider() {
        provider = null;
    }

    /**
     * Constructor
     * @param directory The directory from which to retrieve photos/videos
     */
    public DirectoryMediaItemProvider(File directory, Context context) {
        if (directory == null || !directory.exists()) {
            throw new IllegalArgumentException("Invalid directory.");
        }

        if (context == null) {
            throw new IllegalArgumentException("Missing context");
        }

        // create media list from the directory
        final String directoryName = directory.getName();
        final List<MediaItem> mediaItems = new ArrayList<MediaItem>();
        // Runs photos first and videos second into one list; the sort below merges them, so the
        // query order only decides ties.
        queryMediaItems(context, mediaItems, directoryName, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA, MediaType.PHOTO);
        queryMediaItems(context, mediaItems, directoryName, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.VideoColumns.DATA, MediaType.VIDEO);

        // sort by creation date
        Collections.sort(mediaItems, new Comparator<MediaItem>() {
            // A null creation date on the left sorts first, but a null on the right makes
            // compareTo throw, so items without a date can break the sort. The query below always
            // sets a date.
            @Override
            public int compare(MediaItem lhs, MediaItem rhs) {
                Date lCreationDate = lhs.getCreationDate();
                Date rCreationDate = rhs.getCreationDate();
                if (lCreationDate == null) {
                    return -1;
                }
                return lCreationDate.compareTo(rCreationDate);
            }
        });

        // The list is already sorted when it is handed over, so navigation follows creation date.
        provider = new CollectionMediaItemProvider(mediaItems);
    }

    /** see {@link MediaItemProvider}  */
    @Override
    public MediaItem getMediaItem() {
        return provider.getMediaItem();
    }

    /** see {@link MediaItemProvider}  */
    @Override
    public boolean moveToFirst() {
        return provider.moveToFirst();
    }

    /** see {@link MediaItemProvider}  */
    @Override
    public boolean moveToNext() {
        return provider.moveToNext();
    }

    /** Helper to query media items from mediastore */
    private void queryMediaItems(Context context, List<MediaItem> list, String directoryName, Uri contentUri, String columnData, MediaType mediaType) {

        // query media items whose path contains the directory name
        ContentResolver resolver = context.getContentResolver();
        // The path filter is a substring match on the data column, so "%Camera%" also matches any
        // path holding "Camera" elsewhere, such as "OldCamera". A name containing % or _ acts as a
        // wildcard.
        Cursor cursor = resolver.query(contentUri, null, columnData + " like ? ", new String[] {"%" + directoryName + "%"}, null);

        // do nothing if cursor is null
        if (cursor == null) {
            // A null cursor yields no items for this media type and is not an error.
            return;
        }

        // go through the cursor and create the MediaItems
        while (cursor.moveToNext()) {
            // Any failure reading one row drops only that row. A missing column makes
            // getColumnIndex return -1, and the getter then throws into this catch.
            try {

                // create data from cursor
                int id = (mediaType == MediaType.VIDEO) ? cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID)) : cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                Uri assetUri = Uri.parse("file://localhost" + ((mediaType == MediaType.VIDEO) ? cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA)) : cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA))));
                Double longitude = (mediaType == MediaType.VIDEO) ? cursor.getDouble(cursor.getColumnIndex(MediaStore.Video.VideoColumns.LONGITUDE)) : cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE));
                Double latitude = (mediaType == MediaType.VIDEO) ? cursor.getDouble(cursor.getColumnIndex(MediaStore.Video.VideoColumns.LATITUDE)) : cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE));
                // getDouble returns 0 for a null column, so a location of (0, 0) is treated as no
                // location. Coordinates out of range make the Location constructor throw, and the
                // row is skipped.
                Location location = (longitude != null && latitude != null && (!longitude.equals(0.0) || !latitude.equals(0.0))) ? new Location(longitude, latitude) : null;
                Date creationDate = new Date(((mediaType == MediaType.VIDEO) ? cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN)) : cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN))));
                int thumbId = (mediaType == MediaType.VIDEO) ? id : cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC));
                // The thumbnail URI for a video is built on the video table from the video's own id.
                Uri thumbUri = ContentUris.withAppendedId((mediaType == MediaType.VIDEO) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, thumbId);

                // create the media item
                MediaItem mediaItem = new MediaItem(mediaType, String.valueOf(id));
                mediaItem.setAssetUri(assetUri);
                mediaItem.setLocation(location);
                mediaItem.setCreationDate(creationDate);
                mediaItem.setThumbnailUri(thumbUri);

                if (mediaType == MediaType.VIDEO) {
                    // Only videos carry a duration; setDuration rejects any nonzero value for
                    // photos.
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                    mediaItem.setDuration(duration);
                }

                // add the media item to list
                list.add(mediaItem);

            } catch (Exception e) {
                // skip entries that cannot be turned into media items
            }
        }

        // Closed only after the loop ends normally; an exception thrown by moveToNext itself would
        // leave the cursor open.
        cursor.close();
    }
}
