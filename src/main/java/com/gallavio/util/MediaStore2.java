package com.gallavio.util;

import android.content.Context;
import android.net.Uri;

import com.gallavio.client.source.ScaleInfo;
import com.gallavio.functional.OptionalValue;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * This interface defines a set of media utility methods.
 */
public interface MediaStore2 {
    /**
     * Contains information about a media element.
     */
    class MediaInfo2 {

        public String fileId;

        public String name;

        public String mimeType;

        public String path;

        public String thumbnailPath;

        public String albumName;
    }

    /**
     * Gets all file paths stored
     *
     * @return A list of file paths for files stored in the media storage
     */
    List<String> getPaths();

    Size getStorage();

    Size getPrivateStorage();

    /**
     * Gets the list of all file paths.
     *
     * @return Vector<String> the uri list of all media objects present on the
     * device
     */
    Vector<String> getAllPaths();

    /**
     * Gets the list of file paths that previously was cached.
     *
     * @return Vector<String> the uri list of all media objects present on the
     * device
     */
    Vector<String> getFilePaths();

    /**
     * Gets the newest file path.
     */
    OptionalValue<String> getPathObservable();

    /**
     * Delete file given by path
     *
     * @param path of the file to delete
     */
    void deleteFile(String path);

    /**
     * Retrieves the size of the media at the given mediaUri.
     * 
     * @param mediaUri The Uri of the media to retrieve the size for
     * @return The size of the media or null if the size cannot be retrieved
     */
    Long getSize(Uri mediaUri);

    /**
     * Retrieves the size of the media at the given mediaUri.
     *
     * @param mediaUri The file of the media to retrieve the size for
     * @return The size of the media or null if the size cannot be retrieved
     */
    Long getSize(File mediaUri);

    /**
     * Retrieves the content Uri of the given file.
     *
     * @param file the file to get the content Uri for
     * @return The content Uri of the given file
     */
    Uri toUri(File file);

    /**
     * Discovers if the mediaPath (it can be a content URI or a file path) is supported media
     */
    boolean isSupportedMedia(String mediaPath);

    /**
     * Retrieves the media info by given path.
     *
     * @param path Media path
     * @return info about media stored on path
     */
    MediaInfo2 getInfo(File path);

    /**
     * Retrieves the media info by given uri.
     *
     * @param uri Media uri
     * @return info about media stored on uri
     */
    MediaInfo2 getInfo(Uri uri);

    /**
     * Gets all media albums.
     *
     * @return the list of album names
     */
    @Deprecated
    Vector<String> getDirectories();

    /**
     * Check if a path still exists
     *
     * @param path - the path to check
     * @return true if the path still exists
     */
    boolean exists(String path);

    // THUMBNAIL -----------------------------------------------------------------------------

    /**
     * Create thumbnail of a file item
     *
     * @param path      The item path
     * @param maxWidth  The max width allowed
     * @param maxHeight The max height allowed
     * @param size      The scaling size options
     */
    boolean createThumbnail(String path, int maxWidth, int maxHeight, ScaleInfo size);

    /**
     * Create preview of a file item
     *
     * @param path      The item path
     * @param maxWidth  The max width allowed
     * @param maxHeight The max height allowed
     * @param size      The scaling size options
     */
    boolean createPreview(String path, int maxWidth, int maxHeight, ScaleInfo size);

    /**
     * Create thumbnail of a file item
     *
     * @param uri       The item uri
     * @param maxWidth  The max width allowed
     * @param maxHeight The max height allowed
     * @param size      The scaling size options
     */
    boolean createThumbnail(Uri uri, int maxWidth, int maxHeight, ScaleInfo size);

    /**
     * Create rotated thumbnail of a file item
     *
     * @param path             The item path
     * @param maxWidth         The max width allowed
     * @param maxHeight        The max height allowed
     * @param idealOrientation The wanted orientation
     * @param size             The scaling size options
     * @param context          The context
     */
    boolean createRotatedThumbnail(String path, int maxWidth, int maxHeight, int idealOrientation,
                                   ScaleInfo size, Context context);

    /**
     * Gets a temporary file
     */
    File getTempFile();

    /**
     * Gets the public folder where downloaded media are saved
     */
    File getDownloadDirectory();

    /**
     * Schedules sending the given metadata fields of an item to the server
     *
     * @param id            The item id
     * @param fields        The names of the metadata fields to send
     * @param refreshableId The id of the source that holds the item
     */
    void updateFields(Long id, String[] fields, int refreshableId);

    // UTILS -------------------------------------------------------------------------------

    /**
     * Verify that at least one of the given ids is among the local items
     *
     * @param ids List of ids to check
     */
    boolean containsAny(Vector<Long> ids);
}
