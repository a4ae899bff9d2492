/*
 * Works out a file extension from a path or URL by taking the text after the last dot and cutting
 * it at the next slash. The URL variant first percent-decodes the input and reduces it to its URI
 * path, then applies the same rule. Subclasses supply the MIME-type methods of UrlHelper.
 */
package com.gallavio.platform;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

public abstract class AbstractUrlHelper implements UrlHelper {

    @Override
    public String getExtension(String url) {
        if (url == null) {
            return "";
        }
        int indexOfDot = url.lastIndexOf('.');
        if (indexOfDot >= 0) {
            String extension = url.substring(indexOfDot+1);
            // A dot in a host name is also matched: for "host.com/path" the text after the last
            // dot is "com/path", which is cut to "com".
            if (extension.contains("/")) {
                extension = extension.substring(0, extension.indexOf("/"));
            }
            return extension;
        }
        return "";
    }

    @Override
    public String getUrlExtension(String url) {
        if (url == null) {
            return "";
        }
        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
            ;
        }

        // keep only the path, without a trailing slash
        try {
            URI uri = new URI(url);
            url = uri.getPath() == null ? "" : uri.getPath();
            url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        } catch (URISyntaxException ignored) {
            return getExtension(url);
        }
        return getExtension(url);
    }
}
