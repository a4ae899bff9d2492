package com.gallavio.platform;

/**
 * Helper for URLs and file names: their extensions and MIME types.
 */
public interface UrlHelper {

    String getExtension(String url);

    String getUrlExtension(String url);

    String getMimeTypeFromExtension(String extension);

    String getExtensionFromMimeType(String mimeType);

    boolean isSupportedMimeType(String mimeType);

    /**
     * The MIME type for a file extension, as {@link #getMimeTypeFromExtension(String)} gives it.
     */
    default String getMimeType(String extension) {
        return getMimeTypeFromExtension(extension);
    }

    /**
     * The extension of a file name or URL, which is the form media types list their MIME types in.
     */
    default String canonicalizeMimeType(String name) {
        return getUrlExtension(name);
    }
}
