package com.gallavio.platform;

/**
 * Helper for URL handling: extensions, encoding and detection.
 */
public interface UrlHelper {

    String getExtension(String url);

    String getUrlExtension(String url);

    String decodeUrl(String url);

    String encodeUrl(String url);

    boolean isUrl(String text);
}
